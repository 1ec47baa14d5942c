package com.renvaro.forms.navigation;

import com.renvaro.business.tasks.TaskHistory;
import com.renvaro.forms.rendering.RenderMode;
import com.renvaro.forms.structure.ItemGroup;
import com.renvaro.forms.structure.XmlUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import java.util.ArrayList;
import java.util.List;

/**
 * The pages a navigator has shown, the last on top, stored with the task. While an item group is
 * edited it also holds the group (its id, and its values as retained state) and the history of
 * the group's sub-form, which reports itself as sub-navigation. Stored as
 * {@code <History formVersion=".." retainedGroupId=".."><Entry branch block first last/>...<Group/><History/></History>}.
 */
public class NavigationHistory extends TaskHistory {

    private final List<HistoryEntry> entries = new ArrayList<>();
    /**
     * save and load neither write nor read the mode; it stays as set on this object.
     */
    private RenderMode renderMode = RenderMode.Normal;
    private String retainedGroupId;
    private ItemGroup itemGroup;
    /**
     * Holds only the Group element read by load. It is used only while no ItemGroup is held.
     */
    private Element retainedState;
    private NavigationHistory savedHistory;
    /**
     * Set only through a parent's setSavedHistory and never cleared. It is not stored; load sets
     * it again on the nested history.
     */
    private boolean subNavigation;

    public RenderMode getRenderMode() {
        return renderMode;
    }

    public void setRenderMode(RenderMode renderMode) {
        this.renderMode = renderMode;
    }

    public boolean isEmpty() {
        return entries.isEmpty();
    }

    public int size() {
        return entries.size();
    }

    /**
     * The page on top, or null when there is none.
     */
    public HistoryEntry getCurrent() {
        // Example: after push(a) and push(b) it returns b; after a pop() it returns a.
        return entries.isEmpty() ? null : entries.get(entries.size() - 1);
    }

    public void push(HistoryEntry entry) {
        entries.add(entry);
    }

    public void pop() {
        // Popping an empty history does nothing instead of throwing.
        if (!entries.isEmpty()) {
            entries.remove(entries.size() - 1);
        }
    }

    public void clear() {
        // formVersion, renderMode and this object's subNavigation flag are kept.
        entries.clear();
        setRetainedGroupId(null);
        // Through setItemGroup this also drops retainedState, so nothing of the group survives.
        setItemGroup(null);
        setSavedHistory(null);
    }

    public String getRetainedGroupId() {
        return retainedGroupId;
    }

    public void setRetainedGroupId(String retainedGroupId) {
        this.retainedGroupId = retainedGroupId;
    }

    public ItemGroup getItemGroup() {
        return itemGroup;
    }

    public void setItemGroup(ItemGroup itemGroup) {
        this.itemGroup = itemGroup;
        // Holding a group replaces any stored state. From now on getRetainedState reads the group
        // itself.
        this.retainedState = null;
    }

    /**
     * The values of the group being edited: the group's own while it is held, else as stored.
     */
    public Element getRetainedState() {
        // A held group's state is taken afresh on each call, so save records its latest values.
        return itemGroup != null ? itemGroup.saveState() : retainedState;
    }

    public NavigationHistory getSavedHistory() {
        return savedHistory;
    }

    /**
     * Keeps the history of an item group's sub-form.
     */
    public void setSavedHistory(NavigationHistory savedHistory) {
        this.savedHistory = savedHistory;
        if (savedHistory != null) {
            // The child is marked in place. The flag stays even if the parent later drops or
            // replaces it.
            savedHistory.subNavigation = true;
        }
    }

    public boolean isSubNavigation() {
        return subNavigation;
    }

    @Override
    public Element save(Document doc) {
        Element element = doc.createElement("History");
        // Always written, because load parses it with Integer.parseInt and fails without it.
        element.setAttribute("formVersion", Integer.toString(getFormVersion()));
        if (retainedGroupId != null) {
            element.setAttribute("retainedGroupId", retainedGroupId);
        }
        for (HistoryEntry entry : entries) {
            Element entryElement = doc.createElement("Entry");
            entryElement.setAttribute("branch", entry.getBranchName());
            entryElement.setAttribute("block", entry.getBlockName());
            entryElement.setAttribute("first", Integer.toString(entry.getIndex()));
            entryElement.setAttribute("last", Integer.toString(entry.getLastIndex()));
            element.appendChild(entryElement);
        }
        Element state = getRetainedState();
        if (state != null) {
            // Imported as a deep copy into doc, because the state may belong to another document.
            element.appendChild(doc.importNode(state, true));
        }
        if (savedHistory != null) {
            // The sub-form's history nests as a History child and is saved the same way,
            // recursively.
            element.appendChild(savedHistory.save(doc));
        }
        return element;
    }

    @Override
    public void load(Element element) {
        // Starts from a cleared history, so loaded entries are not appended to old ones.
        clear();
        setFormVersion(Integer.parseInt(element.getAttribute("formVersion")));
        // Without the attribute, retainedGroupId stays null, as clear left it.
        if (element.hasAttribute("retainedGroupId")) {
            retainedGroupId = element.getAttribute("retainedGroupId");
        }
        for (Element entry : XmlUtils.children(element, "Entry")) {
            // Entries are pushed in document order, so the last Entry becomes the current page
            // again.
            push(new HistoryEntry(entry.getAttribute("branch"), entry.getAttribute("block"),
                    Integer.parseInt(entry.getAttribute("first")), Integer.parseInt(entry.getAttribute("last"))));
        }
        // Set after clear, which went through setItemGroup(null), so it is not wiped again. It
        // stays until a group is held.
        retainedState = XmlUtils.child(element, "Group");
        Element saved = XmlUtils.child(element, "History");
        if (saved != null) {
            // The nested history loads itself recursively, and setSavedHistory marks it as
            // sub-navigation.
            NavigationHistory history = new NavigationHistory();
            history.load(saved);
            setSavedHistory(history);
        }
    }
}
