package com.renvaro.forms.formelements.utils;

import android.widget.LinearLayout;

/**
 * An element's horizontal alignment, applied to the layout that holds its control.
 */
public class AlignmentSetter {

    /**
     * A horizontal android.view.Gravity value, kept as given and not checked.
     */
    private final int gravity;

    /** gravity is a horizontal android.view.Gravity value, such as Gravity.CENTER_HORIZONTAL. */
    public AlignmentSetter(int gravity) {
        this.gravity = gravity;
    }

    /**
     * LinearLayout gravity places the container's children, so this aligns the element's control
     * inside it.
     */
    public void apply(LinearLayout container) {
        container.setGravity(gravity);
    }
}
