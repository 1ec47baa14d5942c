package com.renvaro.business.taskqueue;

/**
 * The end of a sync that failed in the given state.
 */
class ErrorState extends TaskState {
    private final Throwable error;

    ErrorState(Throwable error, TaskState failedState) {
        this.error = error;
    }

    @Override
    public boolean process(TaskQueueContext context) {
        // The error is added before the result is built, so listeners find it among the result's
        // errors.
        context.addError(error);
        context.finish(QueueResult.Status.Failed);
        return false;
    }
}
