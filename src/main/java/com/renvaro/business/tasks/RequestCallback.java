package com.renvaro.business.tasks;

/**
 * Told on the UI thread when a request sent through TaskManager.sendRequest has finished; the
 * request itself says how it went.
 */
public interface RequestCallback {

    /**
     * Gets no result; the SendRequest that sendRequest returned holds it.
     */
    void onCompleted();
}
