package com.renvaro.business.tasks;

import org.joda.time.DateTime;

import java.util.UUID;

/**
 * An event on a task waiting on the device to be sent, as SendTaskEvent sends it.
 */
public interface TaskEventData {

    /**
     * The task the event is on; getEventId tells one event from another.
     */
    UUID getTaskId();

    UUID getEventId();

    int getSequenceNumber();

    int getRetryCount();

    DateTime getCreatedAt();

    String getDescription();

    String getTaskReference();

    DateTime getEventTime();

    String getUserName();

    boolean isScheduled();
}
