package com.renvaro.forms.structure;

import com.renvaro.forms.formitems.RequestFormItem;
import com.renvaro.services.taskqueue.ResponseData;

import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Holds named form items (a whole form, or one row of an item group) and moves their values in
 * and out as form data: {@code <FormData><Item ...>...</Item>...</FormData>}, each Item as the
 * item's toElement writes it.
 */
public abstract class FormDataContainer {

    /**
     * addFormItem adds to this list, so it must be the live, modifiable list.
     */
    public abstract List<FormItem> getFormItems();

    /**
     * How a request from this container's data is sent.
     */
    public abstract String getTransmissionType();

    /**
     * The item with the name, or null.
     */
    public FormItem getFormItem(String name) {
        // A linear search in which the first match wins when names repeat. A null name finds
        // nothing.
        for (FormItem item : getFormItems()) {
            if (item.getName().equals(name)) {
                return item;
            }
        }
        return null;
    }

    protected void addFormItem(FormItem item) {
        // The item learns its container before it is added to the list.
        item.setContainer(this);
        getFormItems().add(item);
    }

    /**
     * Appends one Item element per item to the parent.
     */
    protected void writeItems(Element parent) {
        Document doc = parent.getOwnerDocument();
        for (FormItem item : getFormItems()) {
            // toElement builds each item in a document of its own, so it is deep-imported into the
            // parent's document.
            parent.appendChild(doc.importNode(item.toElement(), true));
        }
    }

    /**
     * Loads each Item child of the parent into the item of the same name; names this container
     * does not hold are skipped.
     */
    protected void loadItems(Element parent) {
        for (Element itemElement : XmlUtils.children(parent, "Item")) {
            FormItem item = getFormItem(itemElement.getAttribute("name"));
            if (item != null) {
                item.load(itemElement);
            }
        }
    }

    /**
     * The values of all items as form-data XML.
     */
    public String getFormData() {
        Document doc = XmlUtils.newDocument();
        Element root = doc.createElement("FormData");
        doc.appendChild(root);
        writeItems(root);
        return XmlUtils.toString(root);
    }

    /**
     * Loads form-data XML as getFormData writes it; null or empty data changes nothing.
     */
    public void setFormData(String formData) {
        // Blank text such as "  " counts as no data.
        if (formData != null && !formData.trim().isEmpty()) {
            loadItems(XmlUtils.parse(formData).getDocumentElement());
        }
    }

    /**
     * Writes the values of a request's response (form-data XML) into the items of the same names.
     * A request item's outcome is this device's: the one the response echoes from the data sent
     * is dropped.
     */
    public void processResponse(ResponseData response) {
        String data = response.getData();
        if (data != null && !data.trim().isEmpty()) {
            Element root = XmlUtils.parse(data).getDocumentElement();
            for (Element itemElement : XmlUtils.children(root, "Item")) {
                // The test uses this container's item of the same name. Names not held here stay,
                // and loadItems skips them.
                if (getFormItem(itemElement.getAttribute("name")) instanceof RequestFormItem) {
                    // Removed from the parsed response only, so the request item keeps its current
                    // value.
                    root.removeChild(itemElement);
                }
            }
            loadItems(root);
        }
    }
}
