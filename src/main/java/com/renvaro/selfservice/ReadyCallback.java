package com.renvaro.selfservice;

/**
 * Told on the UI thread once the app has a signed-in user, or why it has none.
 */
public interface ReadyCallback
{
    void onReady();

    /**
     * Called instead of onReady, with the reason as text.
     */
    void onError(String msg);
}
