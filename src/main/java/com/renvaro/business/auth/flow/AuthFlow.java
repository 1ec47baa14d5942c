package com.renvaro.business.auth.flow;

/**
 * Runs sign-in steps one at a time and keeps the error of the last one that failed.
 */
public class AuthFlow {
    private Exception lastError;

    /**
     * @return true when the step ran without an exception
     */
    public boolean execute(AuthStep step) {
        try {
            step.perform();
            // A success clears the previous error, so getLastError is null after any step that
            // worked.
            lastError = null;
            return true;
        } catch (Exception e) {
            lastError = e;
            return false;
        }
    }

    public Exception getLastError() {
        return lastError;
    }
}
