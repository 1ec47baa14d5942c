/*
 * Callback told that the given sender has been updated.
 */
package com.renvaro.forms.events;

public interface UpdateListener {
    void onUpdated(Object sender);
}
