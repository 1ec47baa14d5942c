/*
 * Callback told, with no arguments, that something was cancelled.
 */
package com.renvaro.forms.events;

public interface CancelListener {
    void onCancelled();
}
