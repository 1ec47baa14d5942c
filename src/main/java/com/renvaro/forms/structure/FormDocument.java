package com.renvaro.forms.structure;

import com.renvaro.business.forms.FormDefinition;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A form read from its file. load(Document) reads the header of
 * {@code <Form id name version category showCreationDate savingEnabled completionMessage transmissionType>};
 * load() then builds the form's items from {@code <Items>} and its structure from the root
 * {@code <Branch>}. The values of the items go out with getData and come back with setData as
 * form-data XML.
 */
public class FormDocument extends FormDataContainer implements FormDefinition {

    private Document document;
    private UUID id;
    private String name;
    private int version;
    private boolean savingEnabled;
    private String completionMessage;
    private String transmissionType;
    private final List<FormItem> items = new ArrayList<>();
    private FormStructure structure;

    /**
     * Reads the form's header and keeps the document for load().
     */
    public void load(Document document) {
        this.document = document;
        Element root = document.getDocumentElement();
        // UUID.fromString throws IllegalArgumentException for a missing or malformed id.
        id = UUID.fromString(root.getAttribute("id"));
        name = root.getAttribute("name");
        // A missing or non-numeric version throws NumberFormatException.
        version = Integer.parseInt(root.getAttribute("version"));
        // Only "true", in any case, enables saving.
        savingEnabled = Boolean.parseBoolean(root.getAttribute("savingEnabled"));
        completionMessage = root.getAttribute("completionMessage");
        // hasCompletionMessage treats a null or empty message as none.
        transmissionType = root.getAttribute("transmissionType");
    }

    /**
     * Builds the items and the structure afresh from the document, dropping any values held.
     */
    public void load() {
        // load(Document) must have run first. dispose empties the items, so calling load again
        // does not double them.
        dispose();
        Element root = document.getDocumentElement();
        Element itemsElement = XmlUtils.child(root, "Items");
        if (itemsElement != null) {
            for (Element itemElement : XmlUtils.children(itemsElement, "Item")) {
                // addFormItem also makes this document the item's container.
                addFormItem(FormItem.create(itemElement));
            }
        }
        // The structure is built last, once all items exist in this container.
        structure = new FormStructure(this, XmlUtils.child(root, "Branch"));
    }

    /**
     * Applies saved form data (as getData gives it); null means none was saved.
     */
    public void setData(String formData) {
        // Call after load(), because values go only to items that already exist.
        setFormData(formData);
    }

    public String getData() {
        return getFormData();
    }

    public void dispose() {
        // The list is emptied in place; getFormItems keeps returning the same list object.
        items.clear();
        structure = null;
    }

    @Override
    public UUID getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    public int getVersion() {
        return version;
    }

    public FormStructure getStructure() {
        return structure;
    }

    public boolean isSavingEnabled() {
        return savingEnabled;
    }

    public boolean hasCompletionMessage() {
        return completionMessage != null && !completionMessage.isEmpty();
    }

    public String getCompletionMessage() {
        return completionMessage;
    }

    @Override
    public String getTransmissionType() {
        return transmissionType;
    }

    @Override
    public List<FormItem> getFormItems() {
        return items;
    }
}
