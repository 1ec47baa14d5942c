package com.renvaro.business.taskqueue;

import com.renvaro.common.ValueEvent;

/**
 * Told the outcome of each sync.
 */
public interface TaskQueueListener {

    /**
     * Called on the queue's own thread, after that sync has let go of its context.
     */
    void onQueueResult(ValueEvent<QueueResult> e);
}
