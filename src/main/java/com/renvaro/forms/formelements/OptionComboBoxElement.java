/*
 * Shows an item's choices in a drop-down. prepareControl loads getChoices into the control, and
 * the value moves as text: getText goes into the control on show, and the control's value goes
 * back through setText on store.
 */
package com.renvaro.forms.formelements;

import com.renvaro.forms.controls.ComboBoxControl;
import com.renvaro.forms.formitems.OptionsFormItem;
import com.renvaro.forms.structure.Block;
import com.renvaro.forms.structure.FormItem;
import com.renvaro.selfservice.forms.annotations.FormElementType;

/**
 * A drop-down list of an options item's choices.
 */
@FormElementType(name = "Combobox")
public class OptionComboBoxElement extends ItemElementBase<ComboBoxControl> {

    public OptionComboBoxElement(Block block) {
        this(block, OptionsFormItem.class);
    }

    /**
     * A subclass can use this constructor to bind the same drop-down to another item class.
     */
    protected OptionComboBoxElement(Block block, Class<? extends FormItem> itemType) {
        super(block.getContainer(), ComboBoxControl.class, itemType);
    }

    @Override
    public void prepareControl() {
        super.prepareControl();
        getControl().setItems(getChoices());
    }

    @Override
    protected void showValue() {
        getControl().setValue(getText());
    }

    @Override
    protected void storeValue() {
        setText(getControl().getValue());
    }
}
