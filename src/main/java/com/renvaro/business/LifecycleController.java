package com.renvaro.business;

/**
 * How long to wait on the next attempt, adjusted by the successes and failures recorded.
 */
public interface LifecycleController
{
    public void recordSuccess();
    public void recordFailure();
    public int getWaitTime();
}
