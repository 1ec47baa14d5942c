package com.renvaro.business.tasks.exceptions;

/**
 * A task's navigation history that could not be stored with the task.
 */
public class FailedToStoreNavigationHistoryException extends Exception {

    public FailedToStoreNavigationHistoryException(String message, Throwable cause) {
        // The cause is the failure met while writing the history or saving the task.
        super(message, cause);
    }
}
