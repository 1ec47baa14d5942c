package com.renvaro.business.taskqueue;

/**
 * A request of the sync was cancelled, so the sync ends.
 */
public class TaskUpdateCancelledException extends Exception {

    /**
     * Carries only a message, with no cause.
     */
    public TaskUpdateCancelledException(String message) {
        super(message);
    }
}
