package com.renvaro.forms.formelements;

import com.renvaro.forms.controls.LabelControl;
import com.renvaro.forms.structure.Block;
import com.renvaro.selfservice.forms.annotations.FormElementType;

/**
 * A caption, which opens its NavigateUrl when tapped where it has one.
 */
@FormElementType(name = "Label")
public class LabelElement extends FormElement {

    /**
     * Bound to no item, so it has no value to show or store.
     */
    public LabelElement(Block block) {
        super(block.getContainer(), LabelControl.class);
    }
}
