package com.renvaro.business.auth;

import android.accounts.Account;
import android.accounts.AccountManager;

import com.renvaro.android.app.AndroidContext;
import com.renvaro.business.AuthListener;
import com.renvaro.business.AuthStatus;
import com.renvaro.common.ListenerDispatcher;

/**
 * Holds the app's sign-in configuration and the current user session. Sessions report to it
 * (it is their SessionCallback), and it tells its listeners whenever the session appears, is
 * validated, has its data fetched again or is cleared.
 */
public class AuthManager implements UserSession.SessionCallback {
    /**
     * Null until initialize runs.
     */
    private static AuthManager instance;

    private final AuthConfiguration configuration;
    private final AccountStore accountStore;
    /**
     * Volatile so readers on any thread see the latest session.
     */
    private volatile UserSession currentSession;
    /**
     * Every change goes out to each AuthListener as an AuthStatus.
     */
    private final ListenerDispatcher<AuthListener, AuthStatus> listeners = new ListenerDispatcher<AuthListener, AuthStatus>() {
        @Override
        protected void dispatch(AuthListener listener, AuthStatus validity) {
            listener.onValidityChanged(validity);
        }
    };

    private AuthManager(AuthConfiguration configuration) {
        this.configuration = configuration;
        this.accountStore = new AccountStore(AccountManager.get(AndroidContext.getContext()), configuration.getAccountType());
    }

    public static void initialize(AuthConfiguration configuration) {
        // Each call replaces the instance and its AccountStore. Listeners added to the old
        // instance do not carry over.
        instance = new AuthManager(configuration);
    }

    public static AuthManager getInstance() {
        return instance;
    }

    public AuthConfiguration getAuthConfiguration() {
        return configuration;
    }

    public AccountStore getAccountStore() {
        return accountStore;
    }

    /**
     * @return the signed-in user's session, or null before anyone signed in
     */
    public UserSession getCurrentSession() {
        return currentSession;
    }

    public boolean isLoggedIn() {
        return currentSession != null;
    }

    /** A session exists and the server has confirmed it. */
    public boolean isAuthenticated() {
        // Read once, so the null check and the status come from the same session.
        UserSession session = currentSession;
        return session != null && session.getStatus() == AuthStatus.Valid;
    }

    /** No device registration runs in this app, so requests always go to their own services. */
    public boolean isRegistering() {
        return false;
    }

    /**
     * @return the password stored on the user's account, or null when there is no such account
     */
    public String getPassword(String userName) {
        Account account = accountStore.findAccount(userName);
        // Looks up by account name, which is the login name, not the qualified name.
        return account == null ? null : AccountManager.get(AndroidContext.getContext()).getPassword(account);
    }

    public void removeAccount(String accountName) {
        Account account = accountStore.findAccount(accountName);
        // When no account has that name, nothing happens.
        if (account != null) {
            AccountManager.get(AndroidContext.getContext()).removeAccountExplicitly(account);
        }
    }

    public void clearCurrentSession() {
        // Cleared before dispatch, so listeners that call getCurrentSession see null.
        currentSession = null;
        listeners.dispatch(AuthStatus.Invalid);
    }

    /** A session fetched its data (permissions, properties, key) from the server. */
    public void onUserDataFetched() {
        // Always reports Valid, whatever the session's own status.
        listeners.dispatch(AuthStatus.Valid);
    }

    @Override
    public void onAuthenticated(UserSession user) {
        // Set before dispatch, so listeners see the new session.
        currentSession = user;
        listeners.dispatch(user.getStatus());
    }

    /** The session could not be validated; it stays current with the data cached on its account. */
    @Override
    public void onAuthenticationFailed(UserSession user) {
        currentSession = user;
        // Listeners get the session's own status, which is not forced to Invalid.
        listeners.dispatch(user.getStatus());
    }

    public void addListener(AuthListener listener) {
        listeners.addListener(listener);
    }

    public void removeListener(AuthListener listener) {
        listeners.removeListener(listener);
    }
}
