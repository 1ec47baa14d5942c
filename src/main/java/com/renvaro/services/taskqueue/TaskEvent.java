/*
 * Mutable carrier for one task event, which TaskQueueClient.sendEvent(TaskEvent) turns field by
 * field into the arguments of a sendTaskEvent call, each under a key named like the field. Nothing
 * is checked or defaulted here: unset references stay null, the numbers stay zero and scheduled
 * stays false until a setter is called.
 */
package com.renvaro.services.taskqueue;

import org.joda.time.DateTime;

import java.util.UUID;

/**
 * One event on a task with a chunk of its data, sent to the Task Queue service; a large event
 * goes as several chunks, each with its offset.
 */
public class TaskEvent {

    private UUID taskId;
    /**
     * Names this event itself; taskId names the task it belongs to.
     */
    private UUID id;
    private int sequenceNumber;
    private int retryCount;
    private DateTime createdAt;
    private String description;
    private String taskReference;
    private DateTime eventTime;
    private String eventType;
    private String userName;
    private boolean scheduled;
    /**
     * The chunk of the event's data that this event carries. The array is kept by reference, not
     * copied, so later writes to it are seen through getData.
     */
    private byte[] data;
    /**
     * Position of the first byte of data within the event's whole data, so that the chunks of one
     * large event can be placed; zero for the first or only chunk.
     */
    private int dataOffset;

    public UUID getTaskId() { return taskId; }
    public void setTaskId(UUID value) { taskId = value; }
    public UUID getId() { return id; }
    public void setId(UUID value) { id = value; }
    public int getSequenceNumber() { return sequenceNumber; }
    public void setSequenceNumber(int value) { sequenceNumber = value; }
    public int getRetryCount() { return retryCount; }
    public void setRetryCount(int value) { retryCount = value; }
    public DateTime getCreatedAt() { return createdAt; }
    public void setCreatedAt(DateTime value) { createdAt = value; }
    public String getDescription() { return description; }
    public void setDescription(String value) { description = value; }
    public String getTaskReference() { return taskReference; }
    public void setTaskReference(String value) { taskReference = value; }
    public DateTime getEventTime() { return eventTime; }
    public void setEventTime(DateTime value) { eventTime = value; }
    public String getEventType() { return eventType; }
    public void setEventType(String value) { eventType = value; }
    public String getUserName() { return userName; }
    public void setUserName(String value) { userName = value; }
    public boolean isScheduled() { return scheduled; }
    public void setScheduled(boolean value) { scheduled = value; }
    public byte[] getData() { return data; }
    public void setData(byte[] value) { data = value; }
    public int getDataOffset() { return dataOffset; }
    public void setDataOffset(int value) { dataOffset = value; }
}
