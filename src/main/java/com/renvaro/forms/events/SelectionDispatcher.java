/*
 * Passes a boolean value event to a selection listener together with its source, so the listener
 * can tell which object changed.
 */
package com.renvaro.forms.events;

import com.renvaro.common.ListenerDispatcher;
import com.renvaro.common.ValueEvent;

public class SelectionDispatcher extends ListenerDispatcher<SelectionListener, ValueEvent<Boolean>> {
    @Override
    protected void dispatch(SelectionListener listener, ValueEvent<Boolean> event) {
        listener.onSelectedChanged(event.getSource(), event.getValue());
    }
}
