package com.renvaro.common;

/**
 * A name with its string value.
 */
public class KeyValuePair {

    private final String name;
    private final String value;

    public KeyValuePair(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    /** The value is given and not empty. */
    public boolean isPresent() {
        // An empty string counts as absent, just like null.
        return !StringUtils.isNullOrEmpty(value);
    }

    /** The value reads as a true flag ("true" or "1"). */
    public boolean isEnabled() {
        // Only "true" ignores case, while "1" must match exactly. Null or any other text is false.
        return "true".equalsIgnoreCase(value) || "1".equals(value);
    }
}
