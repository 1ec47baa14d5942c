/*
 * The login screen, opened by the account authenticator. It checks that both fields are filled,
 * disables the button and logs in through AuthenticationTask on a new thread. A successful result
 * is stored as an account and session before the UI is touched. On the UI thread, finishLogin
 * hands the account name, type and token back to AccountManager and closes the screen, while
 * showFailure re-enables the button and shows either the client-failed screen or the reason the
 * login was rejected.
 */
package com.renvaro.selfservice;

import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.renvaro.business.LoginResult;
import com.renvaro.business.auth.AuthConfiguration;
import com.renvaro.business.auth.AuthManager;
import com.renvaro.business.auth.AuthenticationOperationException;
import com.renvaro.business.auth.AuthenticationTask;
import com.renvaro.business.auth.ClientVersionChecker;
import com.renvaro.business.auth.Login;
import com.renvaro.business.auth.UserSession;
import com.renvaro.selfservice.ongo.R;

/**
 * The login screen that the authenticator opens to add an account or to sign in again. It logs
 * in off the UI thread, keeps the login as the account and its session, and hands the account
 * back to the AccountManager. A rejected login shows why; a client the server no longer supports
 * gets the client-failed screen.
 */
public class LoginActivity extends AccountAuthenticatorActivity implements View.OnClickListener {
    private EditText userNameField;
    private EditText passwordField;
    private TextView errorText;
    private View signInButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        userNameField = (EditText) findViewById(R.id.login_user_name);
        passwordField = (EditText) findViewById(R.id.login_password);
        errorText = (TextView) findViewById(R.id.login_error);
        signInButton = findViewById(R.id.login_sign_in);
        signInButton.setOnClickListener(this);
        // A known user name, as when signing in again, is filled in so only the password is
        // needed.
        if (getIntent().getStringExtra("username") != null) {
            userNameField.setText(getIntent().getStringExtra("username"));
        }
    }

    @Override
    public void onClick(View view) {
        // The user name is trimmed but the password is kept exactly as typed.
        String userName = userNameField.getText().toString().trim();
        String password = passwordField.getText().toString();
        // Clears the last failure's message before a new try.
        errorText.setText(null);
        if (TextUtils.isEmpty(userName)) {
            userNameField.setError(getString(R.string.error_field_required));
            userNameField.requestFocus();
            return;
        }
        if (TextUtils.isEmpty(password)) {
            passwordField.setError(getString(R.string.error_field_required));
            passwordField.requestFocus();
            return;
        }
        // Blocks a second login while one is running; only showFailure enables the button again.
        signInButton.setEnabled(false);
        new Thread(new AuthenticationTask(this, userName, password) {
            @Override
            protected void onAuthenticated(final LoginResult result) {
                // Storing the login happens on this background thread, and only for a successful
                // result. A null session routes the UI step to showFailure.
                final UserSession session = result.isSuccessful() ? Login.storeLogin(result, AuthManager.getInstance()) : null;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (session != null) {
                            finishLogin(session, result.getAuthToken());
                        } else {
                            showFailure(result);
                        }
                    }
                });
            }
        }).start();
    }

    private void finishLogin(UserSession session, String authToken) {
        Bundle result = new Bundle();
        result.putString(AccountManager.KEY_ACCOUNT_NAME, session.getAccountName());
        result.putString(AccountManager.KEY_ACCOUNT_TYPE, AuthManager.getInstance().getAuthConfiguration().getAccountType());
        result.putString(AccountManager.KEY_AUTHTOKEN, authToken);
        // When the authenticator asked to confirm credentials, the result also carries the boolean
        // that reports the confirmation succeeded.
        if (getIntent().getBooleanExtra("confirmCredentials", false)) {
            result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, true);
        }
        // AccountAuthenticatorActivity hands this bundle to the waiting AccountManager request
        // when the activity finishes.
        setAccountAuthenticatorResult(result);
        setResult(RESULT_OK, new Intent().putExtras(result));
        finish();
    }

    private void showFailure(LoginResult result) {
        signInButton.setEnabled(true);
        // A client-check response replaces this screen with the client-failed screen only when
        // createClientFailedIntent returns an intent; otherwise the error text is shown.
        if (result.getClientCheckResponse() != null) {
            AuthConfiguration config = AuthManager.getInstance().getAuthConfiguration();
            Intent clientFailed = ClientVersionChecker.createClientFailedIntent(config, result.getClientCheckResponse());
            if (clientFailed != null) {
                startActivity(clientFailed);
                finish();
                return;
            }
        }
        // Turns the result's error into the text shown under the fields.
        errorText.setText(new AuthenticationOperationException(result.getError()).getDescription());
    }
}
