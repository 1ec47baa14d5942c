/*
 * Radio buttons that reuse the list box's layout and its text value handling. Only accepts
 * differs: it narrows the item to single-select options items, the counterpart of
 * MultiOptionListRadioButtonElement's test.
 */
package com.renvaro.forms.formelements;

import com.renvaro.forms.formitems.OptionsFormItem;
import com.renvaro.forms.structure.Block;
import com.renvaro.forms.structure.FormItem;
import com.renvaro.selfservice.forms.annotations.FormElementType;

/**
 * Radio buttons for an options item of which one choice is picked.
 */
@FormElementType(name = "RadioButtons")
public class OptionsListRadioButtonElement extends OptionsListBoxElement {

    public OptionsListRadioButtonElement(Block block) {
        super(block);
    }

    @Override
    protected boolean accepts(FormItem item) {
        return item instanceof OptionsFormItem && !((OptionsFormItem) item).isMultiSelect();
    }
}
