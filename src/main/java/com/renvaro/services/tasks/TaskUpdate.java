package com.renvaro.services.tasks;

import com.renvaro.services.taskqueue.ResponseData;

import java.util.UUID;

/**
 * A change to one of the user's tasks that the Task Queue service reports. The data is null
 * where it has to be downloaded separately.
 */
public class TaskUpdate {

    private final UUID taskId;
    private final ChangeType changeType;
    private final String taskType;
    private ResponseData data;

    public TaskUpdate(UUID taskId, ChangeType changeType, String taskType, ResponseData data) {
        this.taskId = taskId;
        this.changeType = changeType;
        this.taskType = taskType;
        this.data = data;
    }

    public UUID getTaskId() {
        return taskId;
    }

    public ChangeType getChangeType() {
        return changeType;
    }

    public String getTaskType() {
        return taskType;
    }

    public ResponseData getData() {
        return data;
    }

    /**
     * data is the only mutable field, so it can be filled in once the data is downloaded
     * separately.
     */
    public void setData(ResponseData value) {
        data = value;
    }
}
