package com.renvaro.services.taskqueue;

import org.joda.time.DateTime;

/**
 * A message sent to the Task Queue service: an event on a task, a completed task or a request,
 * named, with its data in a format.
 */
public class TaskMessage {

    private String name;
    /**
     * Unlike TaskEvent, taskId here is a String; it is sent as given.
     */
    private String taskId;
    private String transmissionType;
    private String data;
    private MessageFormat format;
    private DateTime sentAt;

    public TaskMessage(String name, String taskId, String transmissionType, String data, MessageFormat format, DateTime sentAt) {
        this.name = name;
        this.taskId = taskId;
        this.transmissionType = transmissionType;
        this.data = data;
        this.format = format;
        this.sentAt = sentAt;
    }

    /** The name shown while the message is sent. */
    public String getDisplayName() {
        return name;
    }

    public String getName() {
        return name;
    }

    public String getTaskId() {
        return taskId;
    }

    public String getTransmissionType() {
        return transmissionType;
    }

    public String getData() {
        return data;
    }

    public MessageFormat getFormat() {
        return format;
    }

    public DateTime getSentAt() {
        return sentAt;
    }

    @Override
    public String toString() {
        // The data is left out of this text, so large bodies do not end up in it.
        return name + " (task " + taskId + ", sent " + sentAt + ")";
    }
}
