package com.renvaro.business;

/**
 * How far a user session has been validated: Valid after the server's data was fetched, Local
 * when only the data cached on the account is available, Invalid when the credentials were
 * rejected, Unknown before the first check ends.
 */
public enum AuthStatus {
    Unknown,
    Valid,
    /**
     * The session is usable, but only from the cached account data.
     */
    Local,
    Invalid
}
