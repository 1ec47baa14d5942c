package com.renvaro.forms.controls.lists;

/**
 * One choice of an option list: its value, its text, whether it is chosen and its colour (null
 * for none).
 */
public class ListItem {

    /**
     * Every field starts as null or false until it is set.
     */
    private String value;
    private String text;
    private boolean selected;
    private String color;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public String getColor() {
        return color;
    }

    /**
     * Null means no colour. The string is not parsed here.
     */
    public void setColor(String color) {
        this.color = color;
    }
}
