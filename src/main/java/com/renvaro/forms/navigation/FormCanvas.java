package com.renvaro.forms.navigation;

import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.renvaro.forms.controls.Control;

/**
 * Places the controls of the page shown in the task screen's layout, one under the other, each
 * the layout's width.
 */
public class FormCanvas implements ControlHost {

    private final LinearLayout layout;

    /**
     * The size given is the layout's when the form loads, which may still be 0 before the first
     * layout pass, so the controls take the layout's width as it is when they are shown.
     */
    public FormCanvas(LinearLayout layout, int width, int height) {
        this.layout = layout;
    }

    @Override
    public void addControl(Control control) {
        // Each control is as wide as the layout and as tall as its content, stacked in the order
        // added.
        layout.addView(control.getRootView(), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    @Override
    public void removeControl(Control control) {
        // Only this control's view goes. The others keep their order.
        layout.removeView(control.getRootView());
    }
}
