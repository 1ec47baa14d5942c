package com.renvaro.forms.structure;

import com.renvaro.forms.events.UpdateDispatcher;
import com.renvaro.forms.events.UpdateListener;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * One row of a repeating group: its own copies of the definition's items and an int key. An edit
 * is begun, then completed or cancelled; cancelling puts the values back as they were when the
 * edit began. The state is saved and loaded as {@code <Group key="n"><Item .../>...</Group>}.
 */
public class ItemGroup extends FormDataContainer {

    private final GroupDefinition definition;
    private final List<FormItem> items = new ArrayList<>();
    private final UpdateDispatcher updateDispatcher = new UpdateDispatcher();
    private int key;
    private boolean selected;
    private Element savedState;

    /**
     * @param newGroup true for a group that gets a fresh key now; false for one whose key comes
     *                 with loadState
     */
    public ItemGroup(GroupDefinition definition, boolean newGroup) {
        this.definition = definition;
        // Each group takes its own clone of every template, in the definition's order, so its
        // values are kept apart from other groups.
        for (FormItem template : definition.getTemplateItems()) {
            addFormItem(template.clone());
        }
        // A group that loadState will fill keeps key 0 until then and uses up no key from nextKey.
        if (newGroup) {
            key = definition.nextKey();
        }
    }

    public GroupDefinition getDefinition() {
        return definition;
    }

    public int getKey() {
        return key;
    }

    /**
     * Whether a group can be edited follows its definition; no group can differ from it.
     */
    public boolean isEditable() {
        return !definition.isReadOnly();
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public List<FormItem> getFormItems() {
        return items;
    }

    @Override
    public String getTransmissionType() {
        FormDataContainer container = definition.getContainer();
        // Without a container the type is null.
        return container == null ? null : container.getTransmissionType();
    }

    public void beginEditing() {
        // Only one snapshot is held. A second beginEditing before complete or cancel replaces it,
        // so a cancel then goes back only to that later point.
        savedState = saveState();
    }

    public void completeEditing() {
        // Cleared before anyone is told, so a cancelEditing from a listener or from the definition
        // changes nothing.
        savedState = null;
        // This group's own listeners hear of the edit before the definition does.
        updateDispatcher.dispatch(new EventObject(this));
        definition.onGroupUpdated(this);
    }

    /**
     * Restores the values held when the edit began.
     */
    public void cancelEditing() {
        // With no edit begun, or after completeEditing, a cancel changes nothing.
        if (savedState != null) {
            // This also restores the key held in the snapshot.
            loadState(savedState);
            savedState = null;
        }
    }

    public Element saveState() {
        // Each save builds a new document, so the returned element shares no tree with earlier
        // saves.
        Document doc = XmlUtils.newDocument();
        Element element = doc.createElement("Group");
        element.setAttribute("key", Integer.toString(key));
        // The Group element is the root of that document.
        doc.appendChild(element);
        writeItems(element);
        return element;
    }

    public void loadState(Element state) {
        // The key is read before any item. A missing or non-int key throws NumberFormatException
        // and leaves both the key and the items unchanged.
        key = Integer.parseInt(state.getAttribute("key"));
        loadItems(state);
    }

    public void addUpdateListener(UpdateListener listener) {
        updateDispatcher.addListener(listener);
    }

    public void removeUpdateListener(UpdateListener listener) {
        updateDispatcher.removeListener(listener);
    }
}
