/*
 * Turns a cancel event into an onCancelled call on the listener and passes none of the event's
 * data.
 */
package com.renvaro.forms.events;

import com.renvaro.common.ListenerDispatcher;

import java.util.EventObject;

public class CancelDispatcher extends ListenerDispatcher<CancelListener, EventObject> {
    @Override
    protected void dispatch(CancelListener listener, EventObject event) {
        listener.onCancelled();
    }
}
