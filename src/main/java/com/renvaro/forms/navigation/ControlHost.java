package com.renvaro.forms.navigation;

import com.renvaro.forms.controls.Control;

/**
 * Where the navigator places the controls of the page shown.
 */
public interface ControlHost {

    /**
     * removeControl takes away the view that addControl placed for the same control.
     */
    void addControl(Control control);

    void removeControl(Control control);
}
