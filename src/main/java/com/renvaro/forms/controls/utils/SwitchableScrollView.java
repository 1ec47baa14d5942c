package com.renvaro.forms.controls.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

/**
 * The form's scroll view. While a target is set (a signature being drawn), it stops taking
 * touches for scrolling, so every move of the stroke reaches the target.
 */
public class SwitchableScrollView extends ScrollView {

    private View dispatchTarget;

    public SwitchableScrollView(Context context) {
        super(context);
    }

    public SwitchableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The target is only tested for being set. Touches still go to whichever child is under the
     * finger.
     */
    public void setUpDispatch(View target) {
        dispatchTarget = target;
    }

    public void resetDispatch() {
        dispatchTarget = null;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // While a target is set this never intercepts, so the child keeps every move of the
        // gesture instead of losing it to a scroll.
        return dispatchTarget == null && super.onInterceptTouchEvent(event);
    }
}
