package com.renvaro.business.auth.flow;

/**
 * One step of a sign-in, run by AuthFlow.
 */
public interface AuthStep {

    /**
     * AuthFlow catches any exception thrown here and counts the step as failed.
     */
    void perform() throws Exception;
}
