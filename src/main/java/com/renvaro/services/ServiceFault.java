package com.renvaro.services;

/**
 * A fault that a service answered with: a code and a message.
 */
public class ServiceFault {

    private final int code;
    private final String message;

    /**
     * The message may be null; ServiceClient passes null where the fault has none.
     */
    public ServiceFault(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
