package com.renvaro.forms.formelements;

import com.renvaro.forms.formitems.DataBoundFormItem;
import com.renvaro.forms.structure.Block;
import com.renvaro.selfservice.forms.annotations.FormElementType;

/**
 * A list of the choices in a list item's reference-data file, one of which is picked.
 */
@FormElementType(name = "Listbox")
public class DataBoundListBoxElement extends OptionsListBoxElement {

    public DataBoundListBoxElement(Block block) {
        // The list box comes from OptionsListBoxElement; this only binds it to DataBoundFormItem.
        super(block, DataBoundFormItem.class);
    }
}
