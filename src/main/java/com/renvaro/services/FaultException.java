package com.renvaro.services;

/**
 * The service answered with an error rather than a result.
 */
public class FaultException extends RuntimeException {

    /**
     * ServiceClient throws this for an HTTP error status whose answer carries no fault.
     */
    public FaultException(String message) {
        super(message);
    }
}
