package com.renvaro.forms.events;

/**
 * Receives a text value whenever it changes.
 */
public interface TextListener {
    /**
     * Gets the whole new text, not only the part that changed.
     */
    void onTextChanged(String text);
}
