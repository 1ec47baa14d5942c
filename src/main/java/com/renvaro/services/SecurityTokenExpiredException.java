package com.renvaro.services;

/**
 * The service no longer accepts the security token the call carried; the user has to sign in
 * again.
 */
public class SecurityTokenExpiredException extends RuntimeException {

    /**
     * ServiceClient throws this for every HTTP 401, whether or not the answer holds a fault.
     */
    public SecurityTokenExpiredException(String message) {
        super(message);
    }
}
