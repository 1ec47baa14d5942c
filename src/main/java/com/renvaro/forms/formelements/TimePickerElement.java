package com.renvaro.forms.formelements;

import com.renvaro.forms.controls.TimeControl;
import com.renvaro.forms.formitems.DateTimeFormItem;
import com.renvaro.forms.structure.Block;
import com.renvaro.selfservice.forms.annotations.FormElementType;

import org.joda.time.DateTime;
import org.joda.time.LocalTime;

/**
 * A time field for a date-and-time item; a time picked keeps the item's date, or takes today's
 * where the item has none.
 */
@FormElementType(name = "TimePicker")
public class TimePickerElement extends ItemElementBase<TimeControl> {

    public TimePickerElement(Block block) {
        super(block.getContainer(), TimeControl.class, DateTimeFormItem.class);
    }

    @Override
    protected void showValue() {
        DateTime value = (DateTime) getValue();
        getControl().setValue(value == null ? null : value.toLocalTime());
    }

    @Override
    protected void storeValue() {
        LocalTime time = getControl().getValue();
        DateTime old = (DateTime) getValue();
        // Seconds and milliseconds are zeroed. For example, a value at 09:15:42 with 14:30 picked
        // becomes 14:30:00 on the same date. Clearing the time clears the date too.
        setValue(time == null ? null : (old == null ? DateTime.now() : old).withTime(time.getHourOfDay(), time.getMinuteOfHour(), 0, 0));
    }
}
