package com.renvaro.forms.formitems;

import com.renvaro.common.ItemCollection;
import com.renvaro.forms.structure.FormItemInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A form item whose value is chosen from fixed options, one XML property "option" each. With the
 * property "multiSelect" several options may be chosen; the value then holds them joined by '|'.
 */
public class OptionsFormItem extends StringFormItem {

    public static final String FormItemType = "Options";

    /**
     * Each "option" property adds one entry, in the order they appear in the XML.
     */
    private ItemCollection<String> options = new ItemCollection<>();
    private boolean multiSelect;

    public OptionsFormItem(String caption, FormItemInfo info) {
        super(caption, info);
    }

    public ItemCollection<String> getOptions() {
        return options;
    }

    public boolean isMultiSelect() {
        return multiSelect;
    }

    public List<String> getSelectedValues() {
        String value = getValue();
        // No value or an empty value means nothing selected. Otherwise "a|b" gives ["a", "b"].
        return value == null || value.isEmpty() ? new ArrayList<String>() : Arrays.asList(value.split("\\|"));
    }

    public void setSelectedValues(List<String> values) {
        StringBuilder joined = new StringBuilder();
        for (String value : values) {
            // The separator goes only between values: ["a", "b"] gives "a|b", and an empty list
            // gives "".
            joined.append(joined.length() > 0 ? "|" : "").append(value);
        }
        setValue(joined.toString());
    }

    @Override
    protected void loadProperty(String name, String value) {
        super.loadProperty(name, value);
        if (name.equals("option")) {
            options.add(value);
        } else if (name.equals("multiSelect")) {
            multiSelect = Boolean.parseBoolean(value);
        }
    }

    @Override
    protected Element toElement() {
        Element element = super.toElement();
        Document doc = element.getOwnerDocument();
        element.appendChild(createPropertyElement(doc, "multiSelect", Boolean.toString(multiSelect)));
        // Options are written in order, one property each, so loading them again rebuilds the same
        // list.
        for (String option : options) {
            element.appendChild(createPropertyElement(doc, "option", option));
        }
        return element;
    }

    /**
     * Options are read afresh from the XML, so form data replaces them rather than adding to them.
     */
    @Override
    public void load(Element itemElement) {
        // Must come before super.load, because loadProperty adds each option and would otherwise
        // append to the old ones.
        options.clear();
        super.load(itemElement);
    }

    @Override
    public OptionsFormItem clone() {
        OptionsFormItem clone = (OptionsFormItem) super.clone();
        // The copy gets its own collection, so changing its options leaves the original's alone.
        clone.options = new ItemCollection<>(options);
        return clone;
    }

    @Override
    public String getTypeName() {
        return FormItemType;
    }
}
