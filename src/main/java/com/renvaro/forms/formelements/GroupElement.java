package com.renvaro.forms.formelements;

import com.renvaro.forms.controls.GroupControl;
import com.renvaro.forms.formitems.GroupFormItem;
import com.renvaro.forms.structure.Block;
import com.renvaro.forms.structure.FormItem;
import com.renvaro.selfservice.forms.annotations.FormElementType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The item groups of a group item as a list, each row the values of the items named in
 * DisplayItems (comma-separated; all the group's items by default), with buttons to add, edit
 * and remove groups (ShowAddButton, ShowEditButton, ShowRemoveButton) and VisibleRowCount rows.
 */
@FormElementType(name = "Group")
public class GroupElement extends ItemElementBase<GroupControl> implements IGroupElement {

    public GroupElement(Block block) {
        super(block.getContainer(), GroupControl.class, GroupFormItem.class);
    }

    /**
     * The names of the items a row shows.
     */
    static List<String> getDisplayItemNames(ItemElementBase<?> element) {
        // Names are taken as written, spaces included. For example, "Name,Age" gives [Name, Age].
        // Callers must not add to or remove from the list Arrays.asList returns, as its size is
        // fixed.
        String names = element.getProperty("DisplayItems");
        if (names != null) {
            return Arrays.asList(names.split(","));
        }
        List<String> all = new ArrayList<>();
        // The item must be a GroupFormItem, or the cast fails. This is shared by the data grid,
        // which calls it with itself.
        for (FormItem item : ((GroupFormItem) element.getItem()).getTemplateItems()) {
            all.add(item.getName());
        }
        return all;
    }

    @Override
    public void prepareControl() {
        super.prepareControl();
        GroupControl control = getControl();
        control.setId(getId());
        control.setFormItem((GroupFormItem) getItem());
        control.setDisplayFormItemNames(getDisplayItemNames(this));
        control.setItemDelimiter(',');
        control.setShowAddButton(getBoolean("ShowAddButton", true));
        control.setShowEditButton(getBoolean("ShowEditButton", true));
        control.setShowRemoveButton(getBoolean("ShowRemoveButton", true));
        control.setVisibleRowCount(getInteger("VisibleRowCount", 5));
    }

    @Override
    public void clearControl() {
        getControl().clearFormItem();
        super.clearControl();
    }

    /**
     * The control works on the group item given in prepareControl, so neither method moves a
     * value.
     */
    @Override
    protected void showValue() {
    }

    @Override
    protected void storeValue() {
    }
}
