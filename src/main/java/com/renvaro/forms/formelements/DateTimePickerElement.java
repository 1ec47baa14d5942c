/*
 * Moves a date-and-time item's value into the combined date and time control when shown, and
 * stores the control's value back whole, with no merging.
 */
package com.renvaro.forms.formelements;

import com.renvaro.forms.controls.DateTimeControl;
import com.renvaro.forms.formitems.DateTimeFormItem;
import com.renvaro.forms.structure.Block;
import com.renvaro.selfservice.forms.annotations.FormElementType;

import org.joda.time.DateTime;

/**
 * A date field and a time field for a date-and-time item.
 */
@FormElementType(name = "DateTimePicker")
public class DateTimePickerElement extends ItemElementBase<DateTimeControl> {

    public DateTimePickerElement(Block block) {
        super(block.getContainer(), DateTimeControl.class, DateTimeFormItem.class);
    }

    @Override
    protected void showValue() {
        // The cast holds because the constructor fixes the item type to DateTimeFormItem, whose
        // value is a DateTime or null.
        getControl().setValue((DateTime) getValue());
    }

    @Override
    protected void storeValue() {
        setValue(getControl().getValue());
    }
}
