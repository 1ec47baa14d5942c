package com.renvaro.services.identity;

/**
 * One property of the user's profile, by name.
 */
public class UserProperty {

    private String name;
    private String value;

    public String getName() {
        return name;
    }

    /**
     * The parameter is called value, but this sets the name. setValue needs this.value because its
     * parameter hides the field.
     */
    public void setName(String value) {
        name = value;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
