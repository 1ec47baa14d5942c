/*
 * Forwards a value event to a listener as a form item change, casting the event source to
 * FormItem, so a source of any other type throws ClassCastException.
 */
package com.renvaro.forms.events;

import com.renvaro.common.ListenerDispatcher;
import com.renvaro.common.ValueEvent;
import com.renvaro.forms.structure.FormItem;

public class FormItemValueChangedDispatcher extends ListenerDispatcher<FormItemValueChangedListener, ValueEvent<Object>> {
    @Override
    protected void dispatch(FormItemValueChangedListener listener, ValueEvent<Object> event) {
        listener.onFormItemValueChanged((FormItem) event.getSource(), event.getValue());
    }
}
