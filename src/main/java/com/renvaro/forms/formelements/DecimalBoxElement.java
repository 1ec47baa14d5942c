/*
 * Reuses TextBoxElement's text handling, only fixing the item type to DecimalFormItem and the
 * control's input type to DECIMAL.
 */
package com.renvaro.forms.formelements;

import com.renvaro.forms.controls.TextBoxControl;
import com.renvaro.forms.formitems.DecimalFormItem;
import com.renvaro.forms.structure.Block;
import com.renvaro.selfservice.forms.annotations.FormElementType;

/**
 * A text box for a decimal item.
 */
@FormElementType(name = "DecimalBox")
public class DecimalBoxElement extends TextBoxElement {

    public DecimalBoxElement(Block block) {
        super(block, DecimalFormItem.class, TextBoxControl.InputType.DECIMAL);
    }
}
