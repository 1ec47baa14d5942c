package com.renvaro.services.taskqueue;

/**
 * The Task Queue service's answer to a task download.
 */
public class TaskResponse {

    private final ResponseData task;

    /**
     * task is null where getTask got no answer object.
     */
    public TaskResponse(ResponseData task) {
        this.task = task;
    }

    public ResponseData getTask() {
        return task;
    }
}
