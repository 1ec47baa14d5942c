package com.renvaro.business.taskqueue;

/**
 * The end of a sync that got through: a success, or a partial one where some tasks failed.
 */
class CompletedState extends TaskState {

    @Override
    public boolean process(TaskQueueContext context) {
        // One recorded error is enough to turn Success into PartialSuccess; returning false ends
        // the queue's loop.
        context.finish(context.getErrors().isEmpty() ? QueueResult.Status.Success : QueueResult.Status.PartialSuccess);
        return false;
    }
}
