package com.renvaro.business.forms.values;

import org.w3c.dom.Element;

/**
 * A form item's value as held in form data: the text of a {@code <Value title=".." type="..">}
 * element. A missing element is the null value.
 */
public class FormValue {

    private final String title;
    private final String type;
    private final String value;

    public FormValue(String title, String type, String value) {
        this.title = title;
        this.type = type;
        this.value = value;
    }

    /**
     * Reads a Value element; null gives the null value.
     */
    public static FormValue fromElement(Element valueElement) {
        if (valueElement == null) {
            // All three fields are null, so isNull is true and the title and type are null too.
            return new FormValue(null, null, null);
        }
        // Missing attributes read as empty strings. An element's text content is never null, so
        // only a missing element gives the null value.
        return new FormValue(valueElement.getAttribute("title"), valueElement.getAttribute("type"), valueElement.getTextContent());
    }

    /**
     * Tests only the value. The title and type play no part.
     */
    public boolean isNull() {
        return value == null;
    }

    public String getTitle() {
        return title;
    }

    public String getType() {
        return type;
    }

    public String getValue() {
        return value;
    }
}
