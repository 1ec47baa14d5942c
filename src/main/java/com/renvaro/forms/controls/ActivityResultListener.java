package com.renvaro.forms.controls;

import android.content.Intent;

/**
 * A control that started an outside activity and takes its result. The element id lets the host
 * find the control again when the result arrives after the screen was made anew.
 */
public interface ActivityResultListener {

    void onActivityResult(int requestCode, int resultCode, Intent data);

    /**
     * Must stay the same when the screen is made anew, since the host finds the control again by
     * it.
     */
    String getElementId();
}
