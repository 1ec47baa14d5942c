package com.renvaro.business;

/**
 * The environment has no service of the requested name.
 */
public class RequestedServiceNotAvailableException extends Exception {

    /**
     * The name is quoted as given, so null shows as 'null'.
     */
    public RequestedServiceNotAvailableException(String serviceName) {
        super("No service named '" + serviceName + "' is available");
    }
}
