package com.renvaro.forms;

/**
 * Evaluates the script that forms carry. The form model works out the forms' rules itself, so
 * the evaluator has no engine to start and is ready as soon as it is made.
 */
public class JavascriptEvaluator {

    public boolean isReady() {
        // Always true, because there is no engine start-up to wait for.
        return true;
    }
}
