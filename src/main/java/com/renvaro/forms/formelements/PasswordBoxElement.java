package com.renvaro.forms.formelements;

import com.renvaro.forms.controls.TextBoxControl;
import com.renvaro.forms.formitems.StringFormItem;
import com.renvaro.forms.structure.Block;
import com.renvaro.selfservice.forms.annotations.FormElementType;

/**
 * A text box that hides what is typed, for a text item.
 */
@FormElementType(name = "Passwordbox")
public class PasswordBoxElement extends TextBoxElement {

    public PasswordBoxElement(Block block) {
        // Same item kind and storage as the text box; only the input type differs.
        super(block, StringFormItem.class, TextBoxControl.InputType.PASSWORD);
    }
}
