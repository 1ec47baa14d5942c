package com.renvaro.services.taskqueue;

/**
 * The format of a task's or a request's data.
 */
public enum MessageFormat {
    /**
     * The names travel as text, and data() falls back to Json where no format is given.
     */
    Json,
    Xml
}
