/*
 * Reads a decimal item's value as a Double, where blank text gives no value and unparsable text an
 * InvalidValueException; TypedFormItem's default format writes it back with Double.toString.
 */
package com.renvaro.forms.formitems;

import com.renvaro.business.forms.exceptions.InvalidValueException;
import com.renvaro.forms.structure.FormItemInfo;

/**
 * A form item holding a decimal number.
 */
public class DecimalFormItem extends TypedFormItem<Double> {

    public static final String FormItemType = "Decimal";

    public DecimalFormItem(String caption, FormItemInfo info) {
        super(caption, info);
    }

    @Override
    protected Double parse(String text) {
        // Blank text clears the value instead of failing.
        if (text.trim().isEmpty()) {
            return null;
        }
        try {
            // Double.valueOf also accepts forms such as "1e3", which gives 1000.0, and "NaN".
            return Double.valueOf(text.trim());
        } catch (NumberFormatException e) {
            throw new InvalidValueException("\"" + text + "\" is not a number");
        }
    }

    @Override
    public String getTypeName() {
        return FormItemType;
    }

    @Override
    public String getUnderlyingTypeName() {
        return "decimal";
    }

    @Override
    public Class getValueType() {
        return Double.class;
    }
}
