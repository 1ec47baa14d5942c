package com.renvaro.forms.formelements.utils;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * The fine-location permission a location element needs.
 */
public final class LocationPermissions {

    private static final int REQUEST_CODE = 0x10C;

    private LocationPermissions() {
    }

    /**
     * True from Android 6, where the permission is granted at run time.
     */
    public static boolean isPermissionRequired(Activity activity) {
        // The activity isn't consulted; only the platform level decides.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public static boolean hasPermission(Activity activity) {
        // checkSelfPermission exists from Android 6 on, so call isPermissionRequired first.
        return activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    public static void requestPermission(Activity activity) {
        // The answer comes back in the activity's onRequestPermissionsResult under REQUEST_CODE.
        activity.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_CODE);
    }
}
