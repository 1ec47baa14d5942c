package com.renvaro.business;

/**
 * A start/stop lifecycle with an integer state.
 */
public interface LifecycleController
{
    public void start();
    public void stop();
    public int getState();
}
