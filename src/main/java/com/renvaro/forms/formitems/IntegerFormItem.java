/*
 * Reads a whole-number item's value as an Integer, where blank text gives no value and other
 * unparsable text an InvalidValueException.
 */
package com.renvaro.forms.formitems;

import com.renvaro.business.forms.exceptions.InvalidValueException;
import com.renvaro.forms.structure.FormItemInfo;

/**
 * A form item holding a whole number.
 */
public class IntegerFormItem extends TypedFormItem<Integer> {

    public static final String FormItemType = "Integer";

    public IntegerFormItem(String caption, FormItemInfo info) {
        super(caption, info);
    }

    @Override
    protected Integer parse(String text) {
        if (text.trim().isEmpty()) {
            return null;
        }
        try {
            // Integer.valueOf rejects decimals such as "2.0" and values beyond the int range such
            // as "3000000000", so both end in the exception below.
            return Integer.valueOf(text.trim());
        } catch (NumberFormatException e) {
            throw new InvalidValueException("\"" + text + "\" is not a whole number");
        }
    }

    @Override
    public String getTypeName() {
        return FormItemType;
    }

    @Override
    public String getUnderlyingTypeName() {
        return "integer";
    }

    @Override
    public Class getValueType() {
        return Integer.class;
    }
}
