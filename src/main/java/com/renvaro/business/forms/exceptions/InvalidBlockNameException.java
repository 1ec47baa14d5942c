package com.renvaro.business.forms.exceptions;

/**
 * A block name that the branch does not hold.
 */
public class InvalidBlockNameException extends RuntimeException {

    /**
     * Unchecked, so callers need not declare it.
     */
    public InvalidBlockNameException(String message) {
        super(message);
    }
}
