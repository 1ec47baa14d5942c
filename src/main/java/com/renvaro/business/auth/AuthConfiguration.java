package com.renvaro.business.auth;

/**
 * What the app tells sign-in: its account type, which is also the type of the tokens kept on the
 * account, the login screen and the screen shown when the server no longer supports this client
 * (null for none).
 */
public class AuthConfiguration {
    private final String accountType;
    private final Class<?> loginActivityClass;
    private final Class<?> clientCheckFailedActivityClass;

    /**
     * clientCheckFailedActivityClass may be null when there is no such screen. Nothing here checks
     * the other arguments.
     */
    public AuthConfiguration(String accountType, Class<?> loginActivityClass, Class<?> clientCheckFailedActivityClass) {
        this.accountType = accountType;
        this.loginActivityClass = loginActivityClass;
        this.clientCheckFailedActivityClass = clientCheckFailedActivityClass;
    }

    /**
     * AuthManager also builds its AccountStore from this type.
     */
    public String getAccountType() {
        return accountType;
    }

    /**
     * Tokens are stored under the account's type, so the token type is the same value.
     */
    public String getAuthTokenType() {
        return accountType;
    }

    public Class<?> getLoginActivityClass() {
        return loginActivityClass;
    }

    public Class<?> getClientCheckFailedActivityClass() {
        return clientCheckFailedActivityClass;
    }
}
