package com.renvaro.services;

/**
 * The service answered, but the answer could not be read.
 */
public class ServiceCallFailedException extends RuntimeException {

    /**
     * The cause is the JSONException from reading the answer.
     */
    public ServiceCallFailedException(String message, Throwable cause) {
        super(message, cause);
    }
}
