package com.renvaro.business.tasks.exceptions;

/**
 * A task's stored navigation history that could not be read back.
 */
public class FailedToLoadNavigationHistoryException extends Exception {

    /**
     * Carries only a message, with no cause.
     */
    public FailedToLoadNavigationHistoryException(String message) {
        super(message);
    }
}
