package com.renvaro.forms.controls;

import android.view.View;

/**
 * A rendered form control as the navigator and the canvas see it: it is made for a fragment, built
 * with initialise(), and its root view is what the canvas places on the page.
 */
public interface Control {

    /**
     * Builds the control. Afterwards, getRootView gives the view the canvas places.
     */
    void initialise();

    View getRootView();

    void show();

    void hide();

    void setVisible(boolean visible);

    void setReadOnly(boolean readOnly);

    void focus();

    boolean hasFocus();
}
