package com.renvaro.common;

/**
 * Receives the name of a property that changed on the sender.
 */
public interface PropertyChangedListener {
    /**
     * Only the name is passed, so the new value has to be read from the sender.
     */
    void onPropertyChanged(Object sender, String propertyName);
}
