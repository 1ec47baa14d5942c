package com.renvaro.business.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import com.renvaro.android.app.AndroidContext;
import com.renvaro.business.LoginResult;
import com.renvaro.business.ServiceDirectory;
import com.renvaro.business.auth.flow.AuthFlow;
import com.renvaro.business.auth.requests.GatewayLoginRequest;
import com.renvaro.business.auth.requests.UserDetailsRequest;
import com.renvaro.business.settings.crash.CrashReportSettings;
import com.renvaro.common.ValueEvent;
import com.renvaro.logging.Logger;
import com.renvaro.services.identity.IdentityClient;
import com.renvaro.services.logging.LogLevel;

import java.net.URL;

/**
 * Set of utility functions for manipulating the access tokens behind the scenes
 */
public class Login {
    private static final LoginListenerList listeners = new LoginListenerList();
    /**
     * Counts logins that are running at the same time, so more than one can be in progress at
     * once.
     */
    private static int loginAttemptsInProgress = 0;

    /**
     * Attempts to login the user.
     * @param context the application to use for context
     * @param username the current username
     * @param password the user's current password
     * @param useSyncGateway if true, the user is logged in through a gateway login request. If not,
     *         against the Identity service
     * @return the login result. Successful results will have a valid AuthToken with them, if the
     *         server gave one. More complete error information can be obtained via the error property on
     *         the result.
     */
    public static LoginResult login(Context context, String username, String password, boolean useSyncGateway) {
        String authToken = null;

        // Must pair with the decrement in finally so an exception or early return never leaves the
        // counter raised.
        adjustLoginAttempts(true);
        try{
            AuthFlow authFlow = new AuthFlow();
            if ( useSyncGateway ) {
                GatewayLoginRequest loginRequest = new GatewayLoginRequest( username, password );
                // A gateway failure without a recorded error yields a generic failed result.
                if ( !authFlow.execute( loginRequest ) ) {
                    if ( authFlow.getLastError() != null ) {
                        // The request failed with an error
                        return new LoginResult( authFlow.getLastError() );
                    }
                    return LoginResult.failed();
                }
                authToken = loginRequest.getAuthToken();
            }
            else {
                URL uri = new URL( ServiceDirectory.Instance.getServiceUrl( "Identity" ) );
                IdentityClient ident = new IdentityClient( uri, CrashReportSettings.getInstance(), username, null );
                Logger.log( "LoginFunctions", LogLevel.Trace, "Authenticating " + username + " against " + uri.toString()  );
                // The Identity path reports failure by throwing; the catch below turns that into a
                // LoginResult.
                authToken = ident.authenticate(username, password);
                Logger.log( "LoginFunctions", LogLevel.Trace, String.format( "Successfully authenticated user '%s'", username) );

            }
            // A second Identity service is built with the new token, because the one above had
            // none.
            URL uri = new URL( ServiceDirectory.Instance.getServiceUrl( "Identity" ) );
            IdentityClient ident = new IdentityClient( uri, 
                    CrashReportSettings.getInstance(), 
                    username, authToken );
            UserDetailsRequest userRequest = new UserDetailsRequest( ident, username );
            if ( !authFlow.execute( userRequest ) ) {
                return LoginResult.failed();
            }

            // Check the client is still supported
            LoginResult error = ClientVersionChecker.checkClientVersion(username, authToken);
            if (error != null) {
                return error;
            }

            // The password is kept in the successful result.
            return new LoginResult( userRequest.getUserDetails(), password, authToken );
        }
        catch ( Exception ex ) {
            Logger.log( LogLevel.Warning, ex, String.format( "Error retrieving user details for '%s'.", username ) );
            return new LoginResult( ex );
        }
        finally {
            adjustLoginAttempts(false);
        }
    }

    public static void addListener(LoginStateListener listener) {
        listeners.addListener(listener);
    }

    /**
     * True marks a login starting, false a login ending; listeners hear the in-progress flag after
     * every change.
     */
    public static synchronized void adjustLoginAttempts(boolean increase) {
        if (increase) {
            loginAttemptsInProgress++;
            Logger.log(LogLevel.Trace, "Login attempts in progress increased to " + loginAttemptsInProgress);
        } else {
            loginAttemptsInProgress--;
            Logger.log(LogLevel.Trace, "Login attempts in progress decreased to " + loginAttemptsInProgress);
            // More ends than starts are logged with a stack trace and the count reset to 0, so the
            // counter never stays negative.
            if (loginAttemptsInProgress < 0) {
                Logger.log(LogLevel.Warning, "Login attempts were decreased to below zero! Stack trace to follow...");
                try {
                    // Thrown and caught at once only to capture the current stack for the log.
                    throw new IllegalStateException("Below zero login attempts");
                }
                catch (IllegalStateException ex ) {
                    // Just a stack trace
                    Logger.logException(ex);
                    loginAttemptsInProgress = 0;
                }
            }
        }
        listeners.dispatch( new ValueEvent<Boolean>( AuthManager.getInstance(), loginAttemptsInProgress > 0 ) );
    }

    public static synchronized boolean isLoginInProgress() {
        return loginAttemptsInProgress > 0;
    }
    
    /**
     * Takes a successful user login result (i.e. one that has the properties and AuthToken populated),
     * creates the user's session and stores the token against its account in the account manager
     * @param login A succesful login result
     * @param sessionCallback An interface the user's session will use to callback for Gateway methods
     */
    public static UserSession storeLogin(LoginResult login, UserSession.SessionCallback sessionCallback) {
        AccountManager acctMgr = AccountManager.get( AndroidContext.getContext() );
        UserSession s = UserSession.fromCredentials(login, sessionCallback);
        Account account = s.getAccount();
        Logger.log( "LoginFunctions", LogLevel.Trace, "Setting token against new login on account " + account.hashCode() );
        // Stores the token under the account's own type as the token type, so peekAuthToken finds
        // it only when that type matches the configured token type.
        acctMgr.setAuthToken( account, account.type, login.getAuthToken() );
        return s;
    }

    /**
     * 54004 also maps to CredentialsRejected in AuthenticationOperationException.
     */
    public static boolean isCredentialsRejectedCode( int code ) {
        switch ( code ) {
        case 54004:
        case 54005:
        case 54010:
        case 54011:
        case 54012:
        case 54013:
        case 54014:
        case 54015:
        case 54019:
            return true;
        }
        return false;
        
    }
    
    /**
     * @param code code returned from caught exception
     * @return true if the login should be retried - e.g. when transient conditions.
     */
    public static boolean isRetryableCode( int code ) {
        // Every retryable code is also a credentials-rejected code.
        switch ( code ) {
        case 54010:
        case 54011:
        case 54013:
        case 54014:
            return true;
        }
        return false;
    }
}
