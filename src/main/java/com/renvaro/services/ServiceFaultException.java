package com.renvaro.services;

/**
 * The service answered with a fault that carries a code.
 */
public class ServiceFaultException extends FaultException {

    private final ServiceFault fault;

    public ServiceFaultException(ServiceFault fault) {
        // The fault's message, which may be null, becomes the exception's message.
        super(fault.getMessage());
        this.fault = fault;
    }

    public ServiceFault getFault() {
        return fault;
    }
}
