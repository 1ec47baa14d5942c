package com.renvaro.business.forms;

/**
 * One choice of a list: the value stored and the text shown.
 */
public class ListItem {

    private final String value;
    private final String displayText;

    public ListItem(String value, String displayText) {
        this.value = value;
        this.displayText = displayText;
    }

    public String getValue() {
        return value;
    }

    public String getDisplayText() {
        return displayText;
    }

    /**
     * Returns the display text, so adapters that call toString show it rather than the value.
     */
    @Override
    public String toString() {
        return displayText;
    }
}
