package com.renvaro.forms.formelements;

import com.renvaro.forms.controls.GroupDataGridControl;
import com.renvaro.forms.formitems.GroupFormItem;
import com.renvaro.forms.structure.Block;
import com.renvaro.forms.structure.Branch;
import com.renvaro.selfservice.forms.annotations.FormElementType;

import java.util.ArrayList;
import java.util.List;

/**
 * The item groups of a group item as a grid: a column for each item named in DisplayItems (all
 * the group's items by default), headed by the caption of the sub-form's element that shows it;
 * buttons and rows as for the group list.
 */
@FormElementType(name = "Data Grid")
public class GroupDataGridElement extends ItemElementBase<GroupDataGridControl> implements IGroupElement {

    public GroupDataGridElement(Block block) {
        super(block.getContainer(), GroupDataGridControl.class, GroupFormItem.class);
    }

    /**
     * The sub-form's elements that show the display items, in the order the items are named.
     */
    private List<FormElement> getColumns() {
        // Only elements of the group's root branch are searched, so an element on a deeper branch
        // of the sub-form gives no column.
        Branch branch = ((GroupFormItem) getItem()).getGroup().getRootBranch();
        List<FormElement> columns = new ArrayList<>();
        // Columns follow the order of the names. Under one name they follow block order, then
        // element order. A name with no element gives no column.
        for (String name : GroupElement.getDisplayItemNames(this)) {
            for (Block block : branch.getBlocks()) {
                for (FormElement element : block.getElements()) {
                    // An element is added once even if its item is named twice.
                    if (name.equals(element.getFormItemName()) && !columns.contains(element)) {
                        columns.add(element);
                    }
                }
            }
        }
        return columns;
    }

    @Override
    public void prepareControl() {
        super.prepareControl();
        GroupDataGridControl control = getControl();
        control.setId(getId());
        control.setFormItem((GroupFormItem) getItem());
        control.setDisplayColumns(getColumns());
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
     * The control is given the group item itself in prepareControl, so there is no value to move.
     */
    @Override
    protected void showValue() {
    }

    @Override
    protected void storeValue() {
    }
}
