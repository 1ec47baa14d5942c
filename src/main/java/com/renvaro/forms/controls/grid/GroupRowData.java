package com.renvaro.forms.controls.grid;

import com.renvaro.forms.formitems.ValuedFormItem;
import com.renvaro.forms.structure.FormItem;
import com.renvaro.forms.structure.ItemGroup;

import java.util.List;

/**
 * One row of a group grid: an item group and the values of its items that the grid shows, one a
 * column.
 */
public class GroupRowData {

    private final ItemGroup itemGroup;
    private final List<String> displayFormItemNames;

    /**
     * The name list is kept as given, and its order is the column order.
     */
    public GroupRowData(ItemGroup itemGroup, List<String> displayFormItemNames) {
        this.itemGroup = itemGroup;
        this.displayFormItemNames = displayFormItemNames;
    }

    public ItemGroup getItemGroup() {
        return itemGroup;
    }

    /**
     * Editing and removing both follow the group's editable flag.
     */
    public boolean canEdit() {
        return itemGroup.isEditable();
    }

    public boolean canRemove() {
        return itemGroup.isEditable();
    }

    public boolean isSelected() {
        return itemGroup.isSelected();
    }

    /** The text of the item shown in the column; empty when the group has no such item or value. */
    public String getValue(int column) {
        // The column indexes the display names, so a column past their end throws
        // IndexOutOfBoundsException.
        FormItem item = itemGroup.getFormItem(displayFormItemNames.get(column));
        // Only a ValuedFormItem has a value. Any other item, or a missing one, reads as null.
        Object value = item instanceof ValuedFormItem ? ((ValuedFormItem) item).getValueObject() : null;
        return value == null ? "" : value.toString();
    }

    /** The row holds no listener on its group, so there is nothing to let go of. */
    public void dispose() {
    }
}
