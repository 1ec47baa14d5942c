package com.renvaro.business;

/**
 * How long to wait on the next attempt, adjusted by the successes and failures recorded.
 */
public interface RetryPolicy
{
    public void recordSuccess();
    public void recordFailure();
    public int getWaitTime();
}
