/*
 * Copies a date-and-time item into a date-only control when shown and merges the picked date back
 * into the item when stored.
 */
package com.renvaro.forms.formelements;

import com.renvaro.forms.controls.DateControl;
import com.renvaro.forms.formitems.DateTimeFormItem;
import com.renvaro.forms.structure.Block;
import com.renvaro.selfservice.forms.annotations.FormElementType;

import org.joda.time.DateTime;

/**
 * A date field for a date-and-time item; a date picked keeps the item's time of day.
 */
@FormElementType(name = "DatePicker")
public class DatePickerElement extends ItemElementBase<DateControl> {

    public DatePickerElement(Block block) {
        super(block.getContainer(), DateControl.class, DateTimeFormItem.class);
    }

    @Override
    protected void showValue() {
        getControl().setValue((DateTime) getValue());
    }

    @Override
    protected void storeValue() {
        DateTime date = getControl().getValue();
        DateTime old = (DateTime) getValue();
        // Only the day is replaced. An old value of day A at 14:30, with day B picked, stores day
        // B at 14:30. When either value is null, the control's value is stored as it is.
        setValue(date == null || old == null ? date : old.withDate(date.getYear(), date.getMonthOfYear(), date.getDayOfMonth()));
    }
}
