package com.renvaro.forms.structure;

/**
 * What identifies a form item: its name, by which elements, form data and responses refer to it.
 */
public class FormItemInfo {

    /**
     * Kept as given: null and repeated names are accepted here.
     */
    private final String name;

    public FormItemInfo(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
