/*
 * Stamps the current moment into a date-and-time item on each click of its button. Clicks reach
 * onFormControlButtonClicked because FormElement.show registers any ButtonClickListener element
 * with its ButtonControl.
 */
package com.renvaro.forms.formelements;

import android.content.Context;

import com.renvaro.forms.controls.ButtonControl;
import com.renvaro.forms.controls.ButtonHost;
import com.renvaro.forms.controls.utils.ButtonClickListener;
import com.renvaro.forms.formitems.DateTimeFormItem;
import com.renvaro.forms.structure.Block;
import com.renvaro.selfservice.forms.annotations.FormElementType;

import org.joda.time.DateTime;

/**
 * A button that records when it was pressed in its date-and-time item.
 */
@FormElementType(name = "EventButton")
public class EventButtonElement extends ItemElementBase<ButtonControl> implements ButtonClickListener {

    public EventButtonElement(Block block) {
        super(block.getContainer(), ButtonControl.class, DateTimeFormItem.class);
    }

    @Override
    public void onFormControlButtonClicked(ButtonHost sender, Context context) {
        // Each click overwrites the stored value, so only the latest press is kept. DateTime.now
        // takes the default time zone.
        setValue(DateTime.now());
    }

    @Override
    protected void showValue() {
    }

    /**
     * Left empty so that saving the page never overwrites the recorded time with control state;
     * only a click sets the value.
     */
    @Override
    protected void storeValue() {
    }
}
