package com.renvaro.business.taskqueue;

/**
 * A task that the server sent could not be kept on the device.
 */
public class TaskCreationFailedException extends Exception {

    /**
     * Keeps the failure that stopped the task being kept as its cause.
     */
    public TaskCreationFailedException(String message, Throwable cause) {
        super(message, cause);
    }
}
