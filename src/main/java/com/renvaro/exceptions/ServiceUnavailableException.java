package com.renvaro.exceptions;

/**
 * A back-end service could not be reached: the connection failed or broke off before an answer
 * came back.
 */
public class ServiceUnavailableException extends RuntimeException {

    /**
     * Unchecked, so callers need not declare it. The cause carries the failure that broke the
     * connection.
     */
    public ServiceUnavailableException(String message, Throwable cause) {
        super(message, cause);
    }
}
