package com.renvaro.forms.controls.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;

/**
 * Dialogs the controls and elements show.
 */
public final class AlertUtils {

    private AlertUtils() {
    }

    /** Shows a spinning progress dialog at once and returns it, so the caller can dismiss it. */
    public static ProgressDialog showProgressDialog(Activity activity, String title, String message) {
        // The last argument makes the progress indeterminate, so no percentage is shown.
        return ProgressDialog.show(activity, title, message, true);
    }

    /** Shows a message with one OK button; the listener, which may be null, hears the OK. */
    public static void showAlert(Activity activity, String message, String title, DialogInterface.OnClickListener listener) {
        // With a null listener the OK button still shows and only closes the dialog.
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .show();
    }
}
