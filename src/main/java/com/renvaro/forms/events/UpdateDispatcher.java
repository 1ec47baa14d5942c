/*
 * Turns an event into an onUpdated call and passes the event's source as the sender.
 */
package com.renvaro.forms.events;

import com.renvaro.common.ListenerDispatcher;

import java.util.EventObject;

public class UpdateDispatcher extends ListenerDispatcher<UpdateListener, EventObject> {
    @Override
    protected void dispatch(UpdateListener listener, EventObject event) {
        listener.onUpdated(event.getSource());
    }
}
