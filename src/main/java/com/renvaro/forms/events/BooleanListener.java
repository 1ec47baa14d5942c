/*
 * Callback that receives a boolean value when it changes.
 */
package com.renvaro.forms.events;

public interface BooleanListener {
    void onChanged(boolean value);
}
