package com.renvaro.business.auth;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.renvaro.business.ConnectionManager;
import com.renvaro.business.LoginResult;
import com.renvaro.business.R;
import com.renvaro.common.StringUtils;
import com.renvaro.logging.Logger;
import com.renvaro.services.clientmanagement.ClientCheckResponse;
import com.renvaro.services.logging.LogLevel;

/**
 * This class handles authentication requests from the <code>AccountManager</code>
 *
 * @see android.accounts.AbstractAccountAuthenticator
 */
public class AccountAuthenticator extends AbstractAccountAuthenticator {

    private static final String LOG_TAG = AccountAuthenticator.class.getSimpleName();
    private final Context context;

    /**
     * @param context the application to use for context
     */
    public AccountAuthenticator(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * Called by the <code>AccountManager</code> when the <code>Account</code> is to be added to the system.
     *
     * @param response
     * @param authenticatorType
     * @param authTokenType
     * @param requiredFeatures
     * @param options
     * @return a <code>Bundle</code> holding the intent of the login activity
     */
    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String authenticatorType,
            String authTokenType, String[] requiredFeatures, Bundle options) {
        // The login screen gets the authenticator response so it can hand the new account back to
        // the AccountManager.
        AuthConfiguration authConfig = AuthManager.getInstance().getAuthConfiguration();
        final Intent intent = new Intent(context, authConfig.getLoginActivityClass());
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        intent.putExtra("authtokenType", authTokenType);
        Bundle bundle = new Bundle();
        bundle.putParcelable(AccountManager.KEY_INTENT, intent);
        return bundle;
    }

    /**
     * Called by the <code>AccountManager</code> to determine if the account still
     * complies with specified features.
     *
     * @param response
     * @param account
     * @param features
     * @return Result of the method invocation as a <code>Bundle</code>
     */
    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account,
            String[] features) {
        // We do not support any features separate from the account itself
        Bundle result = new Bundle();
        // Always false, whatever features are asked for.
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
        return result;
    }

    /**
     * Retrieves an <code>AuthToken</code>. This involves either retrieving a cached value or logging in to the
     * configured system using the stored credentials.
     * <br />
     * Called by the <code>AccountManager</code> that wants an <code>AuthToken</code> of a predetermined type
     * for a specific account.
     *
     * @param response
     * @param account    The account used for authentication
     * @param authTokenType The type of authentication to be used. Only
     *                   {@link AuthConfiguration#getAuthTokenType()} is supported
     * @param options    Not used
     * @return This method will ordinarily use <code>AccountManager</code> to get an existing token.
     *         If a stored value can not be retrieved the user is sent to the login UI.
     */
    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType,
                               Bundle options) {
        // The account name is never logged here; only its hash code and whether a token exists.
        Logger.log(LOG_TAG, LogLevel.Trace, String.format("getAuthToken() called"));
        Bundle result;
        ClientCheckResponse restartFault = null;

        AuthConfiguration authConfig = AuthManager.getInstance().getAuthConfiguration();
        // The configured auth token type is the only acceptable authTokenType
        if (!authTokenType.equals(authConfig.getAuthTokenType())) {
            return unsupportedTypeBundle(authTokenType);
        }

        // Try to get an existing auth token
        final AccountManager am = AccountManager.get(context);
        // peekAuthToken reads only the cached token and makes no network call, so a cache hit
        // skips login entirely.
        String authToken = am.peekAuthToken(account, authConfig.getAuthTokenType());
        Logger.log(LOG_TAG, LogLevel.Trace,  String.format("Got token %s for account %s",
                StringUtils.isNullOrEmpty( authToken ) ? "(none)" : "(hidden)",
                account.hashCode()));

        // If authToken is empty, get a new token via the login API. If valid
        // credentials are available the token is returned.
        if ( StringUtils.isNullOrEmpty( authToken ) ) {
            final String password = am.getPassword(account);
            // With no stored password there is nothing to log in with, so the user falls through
            // to the login screen.
            if (password != null) {
                // Logs in through the Identity service, not the gateway, and blocks until the
                // attempt finishes.
                LoginResult loginResult = Login.login(context, account.name, password, false);
                if (loginResult != null && loginResult.isSuccessful()) {
                    authToken = loginResult.getAuthToken();
                }
                else {
                    authToken = null;
                }
                // A client check failure takes priority over account removal; only one of the two
                // actions runs per attempt.
                if (loginResult != null && loginResult.isSuccessful() == false && loginResult.getClientCheckResponse() != null) {
                    restartFault = loginResult.getClientCheckResponse();
                    ConnectionManager.getInstance().reportClientCheckFailure(restartFault);
                }
                else if (loginResult != null && loginResult.shouldRemoveAccount() ) {
                    // Remove the local account
                    AuthManager.getInstance().removeAccount(account.name);
                    // The session is cleared after the account is removed so no session is left
                    // pointing at a deleted account.
                    AuthManager.getInstance().clearCurrentSession();
                }
            }
        }

        // If the token was empty then valid credentials were not available. Otherwise a valid token
        // was returned and is included in the results.
        if (!StringUtils.isNullOrEmpty( authToken )) {
            // Reached on a cached token or a successful login.
            result = tokenBundle( account, authToken );
        }
        else {
            // At this point something has broken
            ConnectionManager.getInstance().reportAuthenticationFailure();
            if (restartFault != null) {
                // With a client check failure the user sees the update screen instead of the login
                // screen, since logging in again would fail the same way.
                result = clientUpdateBundle( account, response, restartFault );
            }
            else {
                result = loginIntentBundle( account, response );
            }
        }

        return result;
    }

    private Bundle unsupportedTypeBundle(String authTokenType) {
        // The message names both the rejected type and this authenticator class.
        final String errorMessage = context.getString(R.string.business_authenticator_authTokenNotSupported, authTokenType, getClass());
        final Bundle result = new Bundle();
        result.putString(AccountManager.KEY_ERROR_MESSAGE, errorMessage);
        return result;
    }
    
    private Bundle tokenBundle( Account account, String authToken ) {
        // Return the token
        Bundle result = new Bundle();
        AuthConfiguration authConfig = AuthManager.getInstance().getAuthConfiguration();
        result.putString( AccountManager.KEY_ACCOUNT_NAME, account.name );
        result.putString(AccountManager.KEY_ACCOUNT_TYPE, authConfig.getAccountType());
        result.putString( AccountManager.KEY_AUTHTOKEN, authToken );
        return result;
    }

    private Bundle loginIntentBundle(Account account, AccountAuthenticatorResponse response) {
        // No result as the user needs to complete going through the UI
        // once we put up the login screen.
        AuthConfiguration authConfig = AuthManager.getInstance().getAuthConfiguration();
        final Intent intent = new Intent(context, authConfig.getLoginActivityClass());
        intent.putExtra("username", account.name);
        intent.putExtra("authtokenType", authConfig.getAuthTokenType());
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        return bundleFromIntent(intent);
    }

    private Bundle clientUpdateBundle(Account account, AccountAuthenticatorResponse response, ClientCheckResponse restartFault) {
        // The client check failed, so show the configured client-failed screen if there is one
        AuthConfiguration authConfig = AuthManager.getInstance().getAuthConfiguration();
        // Returns null when no client-failed activity is configured; the bundle is then returned
        // empty, with no intent and no token.
        Intent restartActivity = ClientVersionChecker.createClientFailedIntent(authConfig, restartFault);
        Bundle result = new Bundle();
        if (restartActivity != null) {
            restartActivity.putExtra("username", account.name);
            restartActivity.putExtra("authtokenType", authConfig.getAuthTokenType());
            restartActivity.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
            result.putParcelable(AccountManager.KEY_INTENT, restartActivity);
        }
        return result;
    }
    
    @Override
    public String getAuthTokenLabel(String authTokenType) {
        // No label is offered for any token type.
        return null;
    }

    /**
     * Called by the <code>AccountManager</code> to confirm that the <code>Account</code>'s
     * credentials are still valid.
     *
     * @param response
     * @param account The <code>Account</code> to confirm credentials
     * @param options Not used
     * @return Bundle result of confirmCredentials
     */
    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, final Account account,
                                     final Bundle options) {
        AuthConfiguration authConfig = AuthManager.getInstance().getAuthConfiguration();
        final Intent intent = new Intent(context, authConfig.getLoginActivityClass());
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        intent.putExtra("username", account.name);
        intent.putExtra("authtokenType", authConfig.getAuthTokenType());
        // Tells the login screen to verify the existing credentials rather than replace them.
        intent.putExtra("confirmCredentials", true);
        return bundleFromIntent(intent);
    }

    /**
     * Called by the <code>AccountManager</code> when the user's credentials are to be updated.
     *
     * @param response
     * @param account     The <code>Account</code> that the new <code>AuthToken</code> is for
     * @param authTokenType The name of the type of <code>AuthToken</code> to retrieve
     * @param options     Not used
     * @return This method loads the UI to allow the user to re-enter their credentials. The activity
     *         used is configured in the {@link AuthConfiguration#getLoginActivityClass()} method.
     */
    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account,
            String authTokenType, Bundle options) {
        AuthConfiguration authConfig = AuthManager.getInstance().getAuthConfiguration();
        final Intent intent = new Intent(context, authConfig.getLoginActivityClass());
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        intent.putExtra("username", account.name);
        // Unlike the other login intents, this passes on the caller's token type unchecked.
        intent.putExtra("authtokenType", authTokenType);
        intent.putExtra("confirmCredentials", false);
        return bundleFromIntent(intent);
    }

    /**
     * Editing properties is unsupported.
     * @throws UnsupportedOperationException always.
     */
    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        // Any AccountManager request to edit properties fails with this exception.
        throw new UnsupportedOperationException();
    }

    private Bundle bundleFromIntent(final Intent intent) {
        final Bundle bundle = new Bundle();
        bundle.putParcelable(AccountManager.KEY_INTENT, intent);
        return bundle;
    }
}
