package com.renvaro.business.taskqueue;

import android.os.Binder;

/**
 * Hands the task queue's service to the parts of the app that bind to it.
 */
public class TaskQueueBinder extends Binder {
    private final TaskQueueService service;

    /**
     * For clients bound in the same process, which call getService to reach the running service.
     */
    public TaskQueueBinder(TaskQueueService service) {
        this.service = service;
    }

    public TaskQueueService getService() {
        return service;
    }
}
