package com.renvaro.business.forms.exceptions;

/**
 * A form that is not known, or whose file can't be read.
 */
public class UnknownFormException extends Exception {

    public UnknownFormException(String message) {
        super(message);
    }

    /**
     * Checked, unlike the other form exceptions. This constructor keeps the underlying read
     * failure.
     */
    public UnknownFormException(String message, Throwable cause) {
        super(message, cause);
    }
}
