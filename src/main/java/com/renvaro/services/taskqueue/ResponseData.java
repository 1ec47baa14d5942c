package com.renvaro.services.taskqueue;

/**
 * Data that a service sends back: a task's body or the answer to a request, as text in a format.
 */
public class ResponseData {

    private final String data;
    private final MessageFormat format;

    /**
     * TaskQueueClient.data sets the format to Json where the answer names none.
     */
    public ResponseData(String data, MessageFormat format) {
        this.data = data;
        this.format = format;
    }

    public String getData() {
        return data;
    }

    public MessageFormat getFormat() {
        return format;
    }
}
