/*
 * Passes only the value of a boolean value event to the listener's onChanged, and drops the
 * event's source.
 */
package com.renvaro.forms.events;

import com.renvaro.common.ListenerDispatcher;
import com.renvaro.common.ValueEvent;

public class BooleanValueDispatcher extends ListenerDispatcher<BooleanListener, ValueEvent<Boolean>> {
    @Override
    protected void dispatch(BooleanListener listener, ValueEvent<Boolean> event) {
        listener.onChanged(event.getValue());
    }
}
