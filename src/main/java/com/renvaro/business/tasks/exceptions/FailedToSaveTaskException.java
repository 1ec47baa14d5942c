package com.renvaro.business.tasks.exceptions;

/**
 * A task that could not be written to the device.
 */
public class FailedToSaveTaskException extends Exception {

    /**
     * The cause is the JSON or I/O failure met while writing the task.
     */
    public FailedToSaveTaskException(String message, Throwable cause) {
        super(message, cause);
    }
}
