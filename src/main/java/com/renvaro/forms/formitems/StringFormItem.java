/*
 * Holds a text item's value as it stands: text from form data becomes the value unchanged, and the
 * default format writes it back with toString.
 */
package com.renvaro.forms.formitems;

import com.renvaro.forms.structure.FormItemInfo;

/**
 * A form item holding text.
 */
public class StringFormItem extends TypedFormItem<String> {

    public static final String FormItemType = "String";

    public StringFormItem(String caption, FormItemInfo info) {
        super(caption, info);
    }

    @Override
    protected String parse(String text) {
        // There is no trimming and no null for empty text, so whitespace is kept and "" is a value
        // distinct from null; the mandatory check still treats "" as empty.
        return text;
    }

    @Override
    public String getTypeName() {
        return FormItemType;
    }

    @Override
    public String getUnderlyingTypeName() {
        return "string";
    }

    @Override
    public Class getValueType() {
        return String.class;
    }
}
