package com.renvaro.forms.formelements;

import com.renvaro.forms.formitems.DataBoundFormItem;
import com.renvaro.forms.structure.Block;
import com.renvaro.selfservice.forms.annotations.FormElementType;

/**
 * A drop-down list of the choices in a list item's reference-data file.
 */
@FormElementType(name = "Combobox")
public class DataBoundComboBoxElement extends OptionComboBoxElement {

    public DataBoundComboBoxElement(Block block) {
        // The drop-down comes from OptionComboBoxElement; only the item class differs here.
        super(block, DataBoundFormItem.class);
    }
}
