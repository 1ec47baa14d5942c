package com.renvaro.forms.rendering;

/**
 * How the elements of a form are drawn into their controls.
 */
public enum RenderMode {
    /**
     * A new NavigationHistory starts with this mode, and save does not write the mode.
     */
    Normal
}
