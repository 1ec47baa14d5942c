/*
 * A placeholder form control with no view and nothing to focus; its protected constructor passes a
 * null fragment.
 */
package com.renvaro.forms.controls;

import android.app.Activity;
import android.view.View;

public class PageBreakControl extends FormControl {

    protected PageBreakControl() {

        super(null);
    }

    @Override
    protected View createView(Activity containingActivity) {
        return null;
    }

    @Override
    protected View getFocusView() {
        //nothing to focus on.
        return null;
    }
}
