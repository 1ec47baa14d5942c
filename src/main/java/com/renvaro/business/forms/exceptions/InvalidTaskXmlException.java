package com.renvaro.business.forms.exceptions;

/**
 * A task value whose XML can't be read.
 */
public class InvalidTaskXmlException extends RuntimeException {

    /**
     * Unchecked, and it carries only a message with no cause.
     */
    public InvalidTaskXmlException(String message) {
        super(message);
    }
}
