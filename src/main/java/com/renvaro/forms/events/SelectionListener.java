/*
 * Callback told which object's selected state changed and to what.
 */
package com.renvaro.forms.events;

public interface SelectionListener {
    void onSelectedChanged(Object sender, boolean value);
}
