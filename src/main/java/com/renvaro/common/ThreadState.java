package com.renvaro.common;

/**
 * Where a worker thread is in its life.
 */
public enum ThreadState {
    /**
     * Listed in the order of a thread's life, from before start to after end.
     */
    Unstarted,
    Running,
    Stopped
}
