/*
 * Turns the ISO 8601 text of a date-time item's form data into a Joda DateTime and reports
 * unreadable text as an InvalidValueException. TypedFormItem supplies the storage, change events
 * and mandatory check around this parse hook.
 */
package com.renvaro.forms.formitems;

import com.renvaro.business.forms.exceptions.InvalidValueException;
import com.renvaro.forms.structure.FormItemInfo;

import org.joda.time.DateTime;

/**
 * A form item holding a date, a time of day or both (as ISO 8601 text in form data).
 */
public class DateTimeFormItem extends TypedFormItem<DateTime> {

    public static final String FormItemType = "DateTime";

    public DateTimeFormItem(String caption, FormItemInfo info) {
        super(caption, info);
    }

    @Override
    protected DateTime parse(String text) {
        // Blank or all-whitespace text means no value, so null is returned instead of letting
        // DateTime.parse reject it.
        if (text.trim().isEmpty()) {
            return null;
        }
        try {
            // Surrounding whitespace is dropped before parsing, while the error message below
            // still quotes the text as it was given.
            return DateTime.parse(text.trim());
        } catch (IllegalArgumentException e) {
            throw new InvalidValueException("\"" + text + "\" is not a date");
        }
    }

    @Override
    public String getTypeName() {
        return FormItemType;
    }

    @Override
    public String getUnderlyingTypeName() {
        return "datetime";
    }

    @Override
    public Class getValueType() {
        return DateTime.class;
    }
}
