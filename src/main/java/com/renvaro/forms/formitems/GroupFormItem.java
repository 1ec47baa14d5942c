/*
 * Keeps the definition of a repeating group, its template items and the sub-form Branch, together
 * with the list of item groups filled in for it. It loads both from an Item element and writes the
 * groups back as form data. Groups are added and removed under this object's lock, and collection
 * listeners are called outside it with the group and its index. Edits within a group, and whole
 * reloads, go to a second set of listeners. Keys for new groups come from a counter that loading
 * raises to the highest key found. Clones share the definition but get no groups and fresh
 * dispatchers.
 */
package com.renvaro.forms.formitems;

import com.renvaro.common.CollectionChangeType;
import com.renvaro.common.CollectionChangedEvent;
import com.renvaro.common.FormUpdateListener;
import com.renvaro.common.ListenerDispatcher;
import com.renvaro.forms.events.CollectionChangedListener;
import com.renvaro.forms.structure.ChildStructure;
import com.renvaro.forms.structure.FormItem;
import com.renvaro.forms.structure.FormItemInfo;
import com.renvaro.forms.structure.GroupDefinition;
import com.renvaro.forms.structure.ItemGroup;
import com.renvaro.forms.structure.XmlUtils;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import org.w3c.dom.Element;

/**
 * A repeating group of items. In the form file the Item holds the items of one group in
 * {@code <Items>} and the sub-form that edits a group in a {@code <Branch>}; in form data it holds
 * one {@code <Group key="n">} per group. Listeners hear of each group added or removed, and of
 * the groups being loaded or one of them edited.
 */
public class GroupFormItem extends FormItem implements GroupDefinition {

    public static final String FormItemType = "Group";

    /**
     * Filled by load and handed out by reference through getTemplateItems.
     */
    private List<FormItem> templateItems = new ArrayList<>();
    /**
     * The sub-form that edits a group; it stays null until a Branch has been read.
     */
    private ChildStructure group;
    /**
     * Guarded by this object's lock and replaced wholesale by load, so readers take a copy through
     * getItemGroups.
     */
    private List<ItemGroup> itemGroups = new ArrayList<>();
    private boolean readOnly;
    /**
     * The highest key handed out or loaded; with groups keyed 3 and 7 loaded, nextKey
     * pre-increments to 8.
     */
    private int lastKey;
    /**
     * Built by a static factory so that clone can give the copy its own listener list.
     */
    private ListenerDispatcher<CollectionChangedListener, CollectionChangedEvent> collectionDispatcher = newCollectionDispatcher();
    private ListenerDispatcher<FormUpdateListener, EventObject> updatedDispatcher = newUpdatedDispatcher();

    public GroupFormItem(String caption, FormItemInfo info) {
        super(caption, info);
    }

    /**
     * Each call builds a new dispatcher whose dispatch forwards the event to onCollectionChanged.
     */
    private static ListenerDispatcher<CollectionChangedListener, CollectionChangedEvent> newCollectionDispatcher() {
        return new ListenerDispatcher<CollectionChangedListener, CollectionChangedEvent>() {
            @Override
            protected void dispatch(CollectionChangedListener listener, CollectionChangedEvent event) {
                listener.onCollectionChanged(event);
            }
        };
    }

    /**
     * Listeners get only the event's source, which is the ItemGroup edited or, after a load, this
     * item.
     */
    private static ListenerDispatcher<FormUpdateListener, EventObject> newUpdatedDispatcher() {
        return new ListenerDispatcher<FormUpdateListener, EventObject>() {
            @Override
            protected void dispatch(FormUpdateListener listener, EventObject event) {
                listener.onGroupFormItemUpdated(event.getSource());
            }
        };
    }

    @Override
    public String getTypeName() {
        return FormItemType;
    }

    @Override
    public ChildStructure getGroup() {
        return group;
    }

    @Override
    public List<FormItem> getTemplateItems() {
        return templateItems;
    }

    @Override
    public boolean isReadOnly() {
        return readOnly;
    }

    /**
     * Synchronized so that two callers never get the same key.
     */
    @Override
    public synchronized int nextKey() {
        return ++lastKey;
    }

    /**
     * A copy of the groups, in order.
     */
    public synchronized List<ItemGroup> getItemGroups() {
        return new ArrayList<>(itemGroups);
    }

    /**
     * The new group is not yet in the list; it joins the item only when passed to add.
     */
    public ItemGroup createItemGroup() {
        return new ItemGroup(this, true);
    }

    public void add(ItemGroup itemGroup) {
        int index;
        // The size is read under the same lock as the add, so the index is the new group's
        // position even with concurrent adds; a group appended as the third gives 2.
        synchronized (this) {
            itemGroups.add(itemGroup);
            index = itemGroups.size() - 1;
        }
        // Listeners run outside the lock, so one that calls back into this item doesn't wait on
        // it.
        collectionDispatcher.dispatch(new CollectionChangedEvent(this, CollectionChangeType.Add, new Object[]{itemGroup}, index, -1));
    }

    public void remove(ItemGroup itemGroup) {
        int index;
        // A group not in the list is ignored, and no event is sent.
        synchronized (this) {
            index = itemGroups.indexOf(itemGroup);
            if (index < 0) {
                return;
            }
            itemGroups.remove(index);
        }
        // The event carries the index the group held, which was taken before the removal.
        collectionDispatcher.dispatch(new CollectionChangedEvent(this, CollectionChangeType.Remove, new Object[]{itemGroup}, -1, index));
    }

    @Override
    public void onGroupUpdated(ItemGroup itemGroup) {
        // Edits inside a group are passed on to the updated-listeners with that group as the
        // source.
        updatedDispatcher.dispatch(new EventObject(itemGroup));
    }

    public void registerCollectionChangedListener(CollectionChangedListener listener) {
        collectionDispatcher.addListener(listener);
    }

    public void unregisterCollectionChangedListener(CollectionChangedListener listener) {
        collectionDispatcher.removeListener(listener);
    }

    public void registerGroupFormItemUpdatedListener(FormUpdateListener listener) {
        updatedDispatcher.addListener(listener);
    }

    public void unregisterGroupFormItemUpdatedListener(FormUpdateListener listener) {
        updatedDispatcher.removeListener(listener);
    }

    /**
     * Reads the definition parts (Items, Branch) where present, and replaces the groups with the
     * Group children.
     */
    @Override
    public void load(Element itemElement) {
        super.load(itemElement);
        Element itemsElement = XmlUtils.child(itemElement, "Items");
        // Without an Items child the current template items stay; with one they are replaced.
        if (itemsElement != null) {
            templateItems.clear();
            for (Element templateElement : XmlUtils.children(itemsElement, "Item")) {
                templateItems.add(FormItem.create(templateElement));
            }
        }
        Element branchElement = XmlUtils.child(itemElement, "Branch");
        // Likewise, a missing Branch keeps the current sub-form.
        if (branchElement != null) {
            group = new ChildStructure(this, branchElement);
        }
        // Groups are built in a separate list first, so the shared list is swapped in one step
        // under the lock.
        List<ItemGroup> loaded = new ArrayList<>();
        for (Element groupElement : XmlUtils.children(itemElement, "Group")) {
            ItemGroup itemGroup = new ItemGroup(this, false);
            itemGroup.loadState(groupElement);
            loaded.add(itemGroup);
        }
        synchronized (this) {
            itemGroups = loaded;
            for (ItemGroup itemGroup : loaded) {
                // lastKey only rises, so keys already handed out aren't reused even when the
                // loaded groups have lower ones.
                lastKey = Math.max(lastKey, itemGroup.getKey());
            }
        }
        // The source here is this item rather than a group.
        updatedDispatcher.dispatch(new EventObject(this));
    }

    @Override
    protected void loadProperty(String name, String value) {
        super.loadProperty(name, value);
        if (name.equals("isReadOnly")) {
            // Boolean.parseBoolean gives false for anything but "true", ignoring case.
            readOnly = Boolean.parseBoolean(value);
        }
    }

    @Override
    protected Element toElement() {
        Element element = super.toElement();
        // Only isReadOnly and the groups are written here; the template items and the Branch are
        // not.
        element.appendChild(createPropertyElement(element.getOwnerDocument(), "isReadOnly", Boolean.toString(readOnly)));
        // The loop runs over a copy, so a concurrent add or remove doesn't disturb it.
        for (ItemGroup itemGroup : getItemGroups()) {
            // Each group's element is deep-imported into this document first, as DOM won't append
            // a node owned by another document.
            element.appendChild(element.getOwnerDocument().importNode(itemGroup.saveState(), true));
        }
        return element;
    }

    /**
     * A copy with the same definition and no groups.
     */
    @Override
    public FormItem clone() {
        GroupFormItem clone = (GroupFormItem) super.clone();
        // Without new lists and dispatchers the copy would share groups and listeners with this
        // item; the template items and the sub-form stay shared.
        clone.itemGroups = new ArrayList<>();
        clone.collectionDispatcher = newCollectionDispatcher();
        clone.updatedDispatcher = newUpdatedDispatcher();
        return clone;
    }
}
