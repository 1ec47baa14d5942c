package com.renvaro.business;

/**
 * Hears the sign-in state change: a session appears, is validated, its data is fetched again or
 * it is cleared.
 */
public interface AuthListener {

    /**
     * validity is the status the session has now.
     */
    void onValidityChanged(AuthStatus validity);
}
