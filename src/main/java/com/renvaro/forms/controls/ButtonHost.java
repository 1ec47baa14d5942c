package com.renvaro.forms.controls;

/**
 * The control whose button sent a click to a ButtonClickListener.
 */
public interface ButtonHost {
}
