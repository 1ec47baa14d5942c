/*
 * Callback for the outcome of a runtime permission request.
 */
package com.renvaro.forms.controls;

public interface PermissionResultListener {

    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
}
