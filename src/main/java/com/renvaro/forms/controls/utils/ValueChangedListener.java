package com.renvaro.forms.controls.utils;

import com.renvaro.forms.controls.FormControl;

/**
 * Told when the user changes a control's value; it is called on a background thread.
 */
public interface ValueChangedListener {

    /**
     * Runs off the main thread, so any change to views must be posted back to it.
     */
    void onFormControlValueChanged(FormControl control);
}
