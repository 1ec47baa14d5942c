package com.renvaro.business.forms.exceptions;

/**
 * A value that a form item can't take.
 */
public class InvalidValueException extends RuntimeException {

    /**
     * Unchecked, and it carries only a message with no cause.
     */
    public InvalidValueException(String message) {
        super(message);
    }
}
