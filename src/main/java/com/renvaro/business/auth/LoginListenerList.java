/*
 * Adapts the generic listener dispatcher to LoginStateListener by forwarding each event to
 * onLoginStateChanged.
 */
package com.renvaro.business.auth;

import com.renvaro.common.ListenerDispatcher;
import com.renvaro.common.ValueEvent;

/**
 * The listeners of Login's in-progress flag.
 */
public class LoginListenerList extends ListenerDispatcher<LoginStateListener, ValueEvent<Boolean>> {

    @Override
    protected void dispatch(LoginStateListener listener, ValueEvent<Boolean> e) {
        // Passes the event object on unchanged to the listener.
        listener.onLoginStateChanged(e);
    }
}
