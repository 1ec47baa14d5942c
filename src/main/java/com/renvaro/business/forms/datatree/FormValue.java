package com.renvaro.business.forms.datatree;

import java.util.ArrayList;
import java.util.List;

/**
 * One node of a value tree: the value stored, the text shown and the nodes below it.
 */
public class FormValue {

    private final String value;
    private final String displayText;
    private final List<FormValue> children = new ArrayList<>();

    public FormValue(String value, String displayText) {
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
     * The live list, filled in place by FormField while reading.
     */
    public List<FormValue> getChildren() {
        return children;
    }

    /**
     * This node or the first node below it, depth first, whose value matches; null if none.
     */
    FormValue findByValue(String wanted) {
        // wanted must not be null. FormField.findByValue checks this before calling.
        if (wanted.equals(value)) {
            return this;
        }
        // Depth first: a match deep inside an earlier child beats one in a later sibling.
        for (FormValue child : children) {
            FormValue found = child.findByValue(wanted);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return displayText;
    }
}
