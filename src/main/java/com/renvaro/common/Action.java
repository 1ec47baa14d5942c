package com.renvaro.common;

/**
 * A piece of work to run, such as the body of a WorkerThread.
 */
public interface Action {

    /**
     * Takes no arguments, returns nothing, and can't throw checked exceptions.
     */
    void execute();
}
