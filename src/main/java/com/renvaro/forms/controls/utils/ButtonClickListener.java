package com.renvaro.forms.controls.utils;

import android.content.Context;

import com.renvaro.forms.controls.ButtonHost;

/**
 * Told when the user clicks a control's button.
 */
public interface ButtonClickListener {

    /**
     * The context lets the handler start activities, as CallButtonElement does.
     */
    void onFormControlButtonClicked(ButtonHost sender, Context context);
}
