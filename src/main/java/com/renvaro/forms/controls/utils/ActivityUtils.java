/*
 * Reports whether an activity can no longer be used: true when it is null or finishing, or, from
 * API 18 up, destroyed.
 */
package com.renvaro.forms.controls.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Build;

public class ActivityUtils
{
    @SuppressLint("NewApi")
    public static boolean isActivityDead(Activity activity)
    {
        return activity == null || activity.isFinishing() || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && activity.isDestroyed());
    }
}
