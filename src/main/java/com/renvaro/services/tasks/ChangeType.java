package com.renvaro.services.tasks;

/**
 * How a task changed on the server since the device last heard of it.
 */
public enum ChangeType {
    /**
     * The names must match the changeType strings the service sends, because they are read with
     * valueOf.
     */
    New,
    Updated,
    Deleted
}
