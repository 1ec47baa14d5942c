/*
 * Lets several choices of a multi-select options item be picked. prepareControl fills the list
 * through OptionsListBoxElement.fillRows, showValue marks the item's selected values, and
 * storeValue writes the control's selected values back into the item. The element shares the
 * "RadioButtons" type name with OptionsListRadioButtonElement, and accepts splits options items
 * between the two by isMultiSelect.
 */
package com.renvaro.forms.formelements;

import com.renvaro.forms.controls.MultiOptionListControl;
import com.renvaro.forms.controls.lists.ListItem;
import com.renvaro.forms.formitems.OptionsFormItem;
import com.renvaro.forms.structure.Block;
import com.renvaro.forms.structure.FormItem;
import com.renvaro.selfservice.forms.annotations.FormElementType;

/**
 * Check boxes for an options item of which several choices may be picked.
 */
@FormElementType(name = "RadioButtons")
public class MultiOptionListRadioButtonElement extends ItemElementBase<MultiOptionListControl> {

    public MultiOptionListRadioButtonElement(Block block) {
        super(block.getContainer(), MultiOptionListControl.class, OptionsFormItem.class);
    }

    @Override
    protected boolean accepts(FormItem item) {
        // This test is the negation of OptionsListRadioButtonElement's test, so any options item
        // passes exactly one of the two.
        return item instanceof OptionsFormItem && ((OptionsFormItem) item).isMultiSelect();
    }

    @Override
    public void prepareControl() {
        super.prepareControl();
        OptionsListBoxElement.fillRows(this, getControl());
    }

    @Override
    protected void showValue() {
        // The control only adds to the selection, so it is cleared first.
        for (ListItem row : getControl().getItems()) {
            row.setSelected(false);
        }
        getControl().setSelectedItems(((OptionsFormItem) getItem()).getSelectedValues());
    }

    @Override
    protected void storeValue() {
        ((OptionsFormItem) getItem()).setSelectedValues(getControl().getSelectedItemValues());
    }
}
