/*
 * Shows a modal dialog with three masked fields (current, new and confirmed password) and changes
 * the password in two stages. On the UI thread, submit checks the typed current password against
 * the one the application holds, and checks that the new password is present and confirmed. A
 * ChangePasswordTask then runs on a background thread: it derives a token from the user name and
 * current password, calls the identity service with that token, and updates the local session.
 * Back on the UI thread it reports the outcome in an alert. The constructor shows the dialog at
 * once. The cancelled flag stops any submit after the user backs out. The task reports failures
 * through the shared error field.
 */
package com.renvaro.selfservice;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.renvaro.business.auth.AuthManager;
import com.renvaro.business.auth.UserSession;
import com.renvaro.logging.Logger;
import com.renvaro.selfservice.ongo.R;
import com.renvaro.services.FaultException;
import com.renvaro.services.ServiceFaultException;
import com.renvaro.services.identity.IdentityClient;
import com.renvaro.services.logging.LogLevel;

import java.security.GeneralSecurityException;

/**
 * The dialog is built and shown as a side effect of construction, and the same instance listens
 * for its own cancel and dismiss events.
 */
public class ChangePasswordDialog implements DialogInterface.OnCancelListener, DialogInterface.OnDismissListener {
    private final AlertDialog dialog;
    private final EditText oldPasswordField;
    private final EditText newPasswordField;
    private final EditText confirmPasswordField;
    private final Activity activity;
    /**
     * Created in submit just before the task starts, and dismissed by the task's showResult.
     */
    private ProgressDialog progressDialog;
    /**
     * Written on the background thread when the password change throws, and read in showResult to
     * pick the failure message.
     */
    private Exception error;
    /**
     * Boxed flag: show() resets it to false before the first click can happen, so submit never
     * unboxes null. The Cancel button and onCancel set it to true.
     */
    private Boolean cancelled;

    ChangePasswordDialog(Activity activity) {
        this.activity = activity;

        // The three fields are built the same way. Only their top and bottom margins differ, so
        // that they stack with a single 25-pixel gap between them.
        oldPasswordField = new EditText(activity);
        oldPasswordField.setHint(R.string.change_password_current_password);
        oldPasswordField.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // Masks the typed characters with dots.
        oldPasswordField.setTransformationMethod(PasswordTransformationMethod.getInstance());
        oldPasswordField.setPadding(25, 25, 25, 25);
        LinearLayout.LayoutParams oldPasswordParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        oldPasswordParams.setMargins(25, 25, 25, 25);
        oldPasswordField.setLayoutParams(oldPasswordParams);

        newPasswordField = new EditText(activity);
        newPasswordField.setHint(R.string.change_password_new_password);
        newPasswordField.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
        newPasswordField.setTransformationMethod(PasswordTransformationMethod.getInstance());
        newPasswordField.setPadding(25, 25, 25, 25);
        LinearLayout.LayoutParams newPasswordParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        newPasswordParams.setMargins(25, 0, 25, 25);
        newPasswordField.setLayoutParams(newPasswordParams);

        confirmPasswordField = new EditText(activity);
        confirmPasswordField.setHint(R.string.change_password_confirm_new_password);
        confirmPasswordField.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
        confirmPasswordField.setTransformationMethod(PasswordTransformationMethod.getInstance());
        confirmPasswordField.setPadding(25, 25, 25, 25);
        LinearLayout.LayoutParams confirmPasswordParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        confirmPasswordParams.setMargins(25, 0, 25, 0);
        confirmPasswordField.setLayoutParams(confirmPasswordParams);

        // The fields must already be assigned here, because createDialog adds them to the layout.
        dialog = createDialog(activity);
        dialog.setOnDismissListener(this);
        dialog.setOnCancelListener(this);
        // The button only exists once the dialog is shown, so its handler is attached here rather
        // than in the builder.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface di) {

                // OK is registered as the neutral button in createDialog, so this fetches the OK
                // button.
                Button okButton = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
                okButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // This replaces the builder's default click handling, so a click no longer
                        // closes the dialog by itself. On a validation failure the dialog stays
                        // open with its errors. On success the task closes it.
                        submit(di);
                    }
                });
            }
        });

        show();
    }

    /**
     * Builds the three-field vertical layout into an AlertDialog. The OK button gets a null
     * listener here, and its real handler is attached in onShow.
     */
    private AlertDialog createDialog(Context context) {

        final LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(oldPasswordField);
        layout.addView(newPasswordField);
        layout.addView(confirmPasswordField);

        return new AlertDialog.Builder(context)
                .setTitle(R.string.change_password_change_password)
                .setView(layout)
                .setNeutralButton(R.string.dialog_ok_button_text, null)
                .setNegativeButton(R.string.dialog_cancel_button_text, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Marks the dialog as abandoned so that any later submit does nothing.
                        // AlertDialog's default behaviour closes the dialog.
                        cancelled = true;
                    }
                })
                .create();
    }

    /**
     * Also called again from submit after a validation failure, which resets cancelled so that the
     * next OK click is handled.
     */
    public void show() {
        cancelled = false;
        dialog.show();
    }

    /**
     * Runs every check before returning, so each failing field shows its own error. Focus ends on
     * the last field that failed, because the new-password check runs last: a wrong current
     * password plus an empty new password leaves focus on the new-password field. If the
     * application holds no current password, a click does nothing.
     */
    public void submit(DialogInterface di) {
        if (!cancelled) {
            String currentPassword = ((Application) activity.getApplication()).getCurrentPassword();
            if (currentPassword != null) {
                View focus = null;
                boolean cancel = false;
                // Compares with the password the application keeps from sign-in. No server round
                // trip is made for this check.
                if (!currentPassword.equals(oldPasswordField.getText().toString())) {
                    oldPasswordField.setError(activity.getString(R.string.error_incorrect_password));
                    focus = oldPasswordField;
                    cancel = true;
                }

                // An empty confirmation reports "required" rather than a mismatch. For example,
                // new "abc" with confirmation "" shows only the required error.
                if (TextUtils.isEmpty(confirmPasswordField.getText().toString())) {
                    confirmPasswordField.setError(activity.getString(R.string.error_field_required));
                    focus = confirmPasswordField;
                    cancel = true;
                } else if (!newPasswordField.getText().toString().equals(confirmPasswordField.getText().toString())) {
                    confirmPasswordField.setError(activity.getString(R.string.error_passwords_do_not_match));
                    focus = confirmPasswordField;
                    cancel = true;
                }

                // Checked after the confirmation, so when both are empty both fields show an error
                // and the new-password field takes the focus.
                if (TextUtils.isEmpty(newPasswordField.getText().toString())) {
                    newPasswordField.setError(activity.getString(R.string.error_field_required));
                    focus = newPasswordField;
                    cancel = true;
                }

                if (cancel) {
                    show();
                    // focus is non-null here, because every branch that sets cancel also sets
                    // focus.
                    focus.requestFocus();
                } else {
                    // Show a progress spinner, and kick off a background task to
                    // change the password.
                    progressDialog = ProgressDialog.show(activity, "", activity.getString(R.string.processing), true);
                    // The dialog interface is handed over so that the task can close it only once
                    // the change has succeeded.
                    new ChangePasswordTask(di).execute(newPasswordField.getText().toString());
                }
            }
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {

    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Back press or an outside touch counts as backing out, just like the Cancel button.
        cancelled = true;
    }

    /**
     * Runs the server call off the UI thread. onPreExecute and onPostExecute run on the UI thread,
     * around the background work.
     */
    public class ChangePasswordTask extends AsyncTask<String, Void, Boolean> {
        private String newPassword;
        private DialogInterface dialog;

        public ChangePasswordTask(DialogInterface dialog) {
            this.dialog = dialog;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The text is read from the EditText on the UI thread. The background code uses this
            // copy rather than touching the view.
            newPassword = newPasswordField.getText().toString();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            return changePassword(params);
        }

        /**
         * Steps run in order: read the user name, derive a token from the user name and current
         * password, then change the password through a client built with that token. Finally the
         * local session gets the new password and token. Any exception in these steps is logged,
         * kept in error and turned into false.
         */
        protected Boolean changePassword(String... params) {
            boolean success;

            try {
                String userName = ((Application) activity.getApplication()).getUsername();

                // This first client is used only to derive the token; the change itself goes
                // through a second client built with that token.
                IdentityClient identityClient = ((Application) activity.getApplication()).getIdentityClient(userName, "");
                String currentPassword = ((Application) activity.getApplication()).getCurrentPassword();
                String secret = identityClient.deriveToken(userName, currentPassword);

                ((Application) activity.getApplication()).getIdentityClient(userName, secret).changePassword(userName, currentPassword, newPassword);

                UserSession session = AuthManager.getInstance().getCurrentSession();

                // By this point the server has accepted the change. A security failure while
                // updating the local session is only printed, and the result stays a success.
                try {
                    session.changePassword(newPassword);
                    session.updateAuthToken(secret);
                } catch (GeneralSecurityException e) {
                    e.printStackTrace();
                }

                success = true;
            } catch (Exception ex) {
                Logger.log(LogLevel.Error, ex);
                error = ex;
                success = false;
            }

            return success;
        }

        /**
         * On success it closes the password dialog and shows the confirmation. On failure it maps
         * error to a message: a service fault with code 54021 and a message shows that message,
         * other service faults and FaultException show the system error, and anything else shows
         * the connection error.
         */
        protected void showResult(Boolean result)
        {
            progressDialog.dismiss();

            String failureMessage = null;
            // Each branch that leaves failureMessage null also sets a real resource id, so -1
            // never reaches getString.
            int resourceId = -1;
            if (result)
            {
                resourceId = R.string.change_password_password_changed;
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
            else
            {
                //There's an error
                if (error instanceof ServiceFaultException) {

                    ServiceFaultException serviceFaultException = (ServiceFaultException)error;

                    if (serviceFaultException.getFault().getCode() == 54021 && serviceFaultException.getMessage() != null) {
                        failureMessage = serviceFaultException.getMessage();
                    }
                    else
                    {
                        resourceId = R.string.system_error;
                    }

                } else if (error instanceof FaultException) {

                    resourceId = R.string.system_error;

                } else {

                    resourceId = R.string.connection_error_without_data;
                }
            }

            // If there is no failure message available, use the ones we have defined
            // in the string resources:

            if (failureMessage == null) {
                failureMessage = activity.getResources().getString(resourceId);
            }

            ContextThemeWrapper wrapper = new ContextThemeWrapper(activity, R.style.AlertDialogCustom);
            AlertDialog.Builder builder = new AlertDialog.Builder(wrapper);

            builder.setMessage(failureMessage)
                    .setPositiveButton(R.string.dialog_ok_button_text, null)
                    .setCancelable(false);

            builder.show();
        }

        @Override
        protected void onPostExecute(Boolean success)
        {
            // Runs on the UI thread, which is what lets showResult touch the dialogs.
            showResult(success);
        }
    }
}
