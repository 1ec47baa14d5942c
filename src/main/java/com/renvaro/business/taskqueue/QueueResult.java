package com.renvaro.business.taskqueue;

import java.util.List;

/**
 * The outcome of a sync: how it ended, the errors met, and whether it changed the tasks on the
 * device (the user is then told).
 */
public class QueueResult {

    public enum Status {
        Success,
        PartialSuccess,
        Failed
    }

    private final Status status;
    private final List<Throwable> errors;
    private final boolean changed;

    QueueResult(Status status, List<Throwable> errors, boolean changed) {
        this.status = status;
        // This is the context's own list, not a copy.
        this.errors = errors;
        this.changed = changed;
    }

    public Status getStatus() {
        return status;
    }

    public List<Throwable> getErrors() {
        return errors;
    }

    /**
     * True once the sync added, updated or removed a task, whatever the status, Failed included.
     */
    public boolean shouldNotify() {
        return changed;
    }
}
