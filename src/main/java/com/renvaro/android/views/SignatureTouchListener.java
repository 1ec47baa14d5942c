package com.renvaro.android.views;

import android.view.MotionEvent;

/**
 * Told of each touch the signature pad takes while the user draws.
 */
public interface SignatureTouchListener {

    /**
     * Called after the pad has stored the touch; never while disabled.
     */
    void onTouch(MotionEvent event);
}
