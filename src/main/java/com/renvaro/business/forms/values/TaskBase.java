package com.renvaro.business.forms.values;

/**
 * A value of task data: its title, its type and the value as text.
 */
public class TaskBase {

    private String title;
    private String type;
    private String value;

    public String getTitle() {
        return title;
    }

    /**
     * The value is kept as text whatever the type says; nothing here checks that the two agree.
     */
    public void setTitle(String title) {
        this.title = title;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
