/*
 * Unpacks a string value event and hands only its text to the listener's onTextChanged.
 */
package com.renvaro.forms.events;

import com.renvaro.common.ListenerDispatcher;
import com.renvaro.common.ValueEvent;

public class StringValueDispatcher extends ListenerDispatcher<TextListener, ValueEvent<String>> {
    @Override
    protected void dispatch(TextListener listener, ValueEvent<String> event) {
        listener.onTextChanged(event.getValue());
    }
}
