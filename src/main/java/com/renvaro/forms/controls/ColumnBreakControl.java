/*
 * Form control for a column break: it builds no view, offers no focus target and has no parent
 * fragment.
 */
package com.renvaro.forms.controls;

import android.app.Activity;
import android.view.View;

public class ColumnBreakControl extends FormControl {
    @Override
    protected View createView(Activity activity) {
        return null;
    }

    @Override
    protected View getFocusView() {
        return null;
    }

    protected ColumnBreakControl() {
        super(null);
    }
}
