package com.renvaro.business;

import com.renvaro.business.auth.Login;
import com.renvaro.common.QualifiedUserName;
import com.renvaro.services.ServiceFaultException;
import com.renvaro.services.clientmanagement.ClientCheckResponse;
import com.renvaro.services.identity.UserInfo;

/**
 * The outcome of a login. A successful one carries the user's details, the password and the
 * token, which is what a session is built from; a failed one carries the error, or the client
 * check's answer when the server no longer supports this client.
 */
public class LoginResult {
    private UserInfo userDetails;
    private String password;
    private String authToken;
    private Exception error;
    private ClientCheckResponse clientCheckResponse;

    public LoginResult(UserInfo userDetails, String password, String authToken) {
        this.userDetails = userDetails;
        this.password = password;
        this.authToken = authToken;
    }

    /**
     * A Throwable that is not an Exception, such as an Error, is wrapped, so getError() always
     * returns an Exception or null.
     */
    public LoginResult(Throwable error) {
        this.error = (error instanceof Exception) ? (Exception) error : new Exception(error);
    }

    public LoginResult(ClientCheckResponse clientCheckResponse) {
        this.clientCheckResponse = clientCheckResponse;
    }

    private LoginResult() {
    }

    /** A failure with nothing known about its cause. */
    public static LoginResult failed() {
        // All fields are null: not successful, no error, no client check answer, and the account
        // is kept.
        return new LoginResult();
    }

    /**
     * Only the first constructor sets the details; the user-name and display-name getters need a
     * successful result.
     */
    public boolean isSuccessful() {
        return userDetails != null;
    }

    public Exception getError() {
        return error;
    }

    public ClientCheckResponse getClientCheckResponse() {
        return clientCheckResponse;
    }

    /**
     * The server rejected the credentials for good (not for a passing condition), so the stored
     * account can no longer sign in.
     */
    public boolean shouldRemoveAccount() {
        // Only a server fault can remove the account; network and other errors keep it.
        if (!(error instanceof ServiceFaultException)) {
            return false;
        }
        int code = ((ServiceFaultException) error).getFault().getCode();
        // A rejected-credentials code that is also retryable keeps the account.
        return Login.isCredentialsRejectedCode(code) && !Login.isRetryableCode(code);
    }

    public String getAuthToken() {
        return authToken;
    }

    public String getUserName() {
        return userDetails.getUserName();
    }

    public QualifiedUserName getQualifiedUserName() {
        return new QualifiedUserName(userDetails.getQualifiedUserName());
    }

    public String getDisplayName() {
        return userDetails.getDisplayName();
    }

    public String getPassword() {
        return password;
    }
}
