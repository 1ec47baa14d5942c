package com.renvaro.forms.structure;

import java.util.List;

/**
 * The definition of an item group: the items each group holds, the sub-form that edits a group,
 * and the keys that tell groups apart.
 */
public interface GroupDefinition {

    /**
     * The structure of the sub-form that edits one group.
     */
    ChildStructure getGroup();

    /**
     * The items a new group starts with; each group holds its own copies.
     */
    List<FormItem> getTemplateItems();

    /**
     * When true, no group of this definition is editable; ItemGroup.isEditable returns the
     * negation.
     */
    boolean isReadOnly();

    /**
     * A key no other group of this definition holds.
     */
    int nextKey();

    /**
     * Called when a group finished an edit.
     */
    void onGroupUpdated(ItemGroup group);

    /**
     * May be null; ItemGroup then reports no transmission type.
     */
    FormDataContainer getContainer();
}
