/*
 * A text box for IntegerFormItem items that reuses TextBoxElement's Lines and MaxLength handling
 * and its text copying, changing only the item class and the INTEGER input type it passes up.
 */
package com.renvaro.forms.formelements;

import com.renvaro.forms.controls.TextBoxControl;
import com.renvaro.forms.formitems.IntegerFormItem;
import com.renvaro.forms.structure.Block;
import com.renvaro.selfservice.forms.annotations.FormElementType;

/**
 * A text box for a whole-number item.
 */
@FormElementType(name = "IntegerBox")
public class IntegerBoxElement extends TextBoxElement {

    public IntegerBoxElement(Block block) {
        super(block, IntegerFormItem.class, TextBoxControl.InputType.INTEGER);
    }
}
