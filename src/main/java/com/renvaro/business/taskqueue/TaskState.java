package com.renvaro.business.taskqueue;

/**
 * One step of a sync. process does the step's work and sets the next state on the context; the
 * queue keeps running while process returns true.
 */
abstract class TaskState {

    public boolean process(TaskQueueContext context) {
        // The default only keeps the loop going; end states return false.
        return true;
    }
}
