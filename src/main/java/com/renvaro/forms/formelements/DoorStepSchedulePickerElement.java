package com.renvaro.forms.formelements;

import com.renvaro.business.forms.doorstep.DoorstepLevel;
import com.renvaro.forms.controls.DoorstepControl;
import com.renvaro.forms.formitems.StringFormItem;
import com.renvaro.forms.structure.Block;
import com.renvaro.forms.structure.FormItem;
import com.renvaro.selfservice.forms.annotations.FormElementType;

import java.util.ArrayList;
import java.util.List;

/**
 * A doorstep schedule picked from the tree in the reference-data file named by DoorstepFile. The
 * element's text item holds the location; the ids of the levels picked go into the text items
 * named GroupItemPrefix followed by 1, 2, ... (one a level, up to five).
 */
@FormElementType(name = "DoorStepSchedulePicker")
public class DoorStepSchedulePickerElement extends ItemElementBase<DoorstepControl> {

    public DoorStepSchedulePickerElement(Block block) {
        super(block.getContainer(), DoorstepControl.class, StringFormItem.class);
    }

    @Override
    public void prepareControl() {
        super.prepareControl();
        DoorstepControl control = getControl();
        control.setCaption(getHeaderText());
        control.setGroupName(getProperty("GroupName"));
        control.setGroupItemPrefix(getProperty("GroupItemPrefix"));
        control.setDoorstepFilename(getProperty("DoorstepFile"));
    }

    /**
     * The level items, as far as they run on without a gap.
     */
    private StringFormItem[] getLevelItems() {
        List<StringFormItem> items = new ArrayList<>();
        // At most five levels. With prefix P the items are P1, P2 and so on, and if P2 is missing,
        // P3 is never looked at.
        for (int level = 1; level <= 5; level++) {
            FormItem item = getItem().getContainer().getFormItem(getProperty("GroupItemPrefix") + level);
            if (!(item instanceof StringFormItem)) {
                break;
            }
            items.add((StringFormItem) item);
        }
        return items.toArray(new StringFormItem[0]);
    }

    @Override
    protected void showValue() {
        // The control reads the location item and the level items itself.
        getControl().setValue((StringFormItem) getItem(), getLevelItems());
    }

    @Override
    protected void storeValue() {
        StringFormItem[] levelItems = getLevelItems();
        // Every level item is cleared first, so levels deeper than the new schedule keep no old
        // id.
        for (StringFormItem levelItem : levelItems) {
            levelItem.setValue((String) null);
        }
        // Walks from the picked level up to the root. A null selection leaves every level item
        // cleared.
        for (DoorstepLevel level = getControl().getSelectedSchedule(); level != null; level = level.getParent()) {
            // Depth counts from 1. Levels deeper than the items found are dropped, e.g. depth 4
            // when only three items exist.
            if (level.getDepth() <= levelItems.length) {
                levelItems[level.getDepth() - 1].setValue(level.getId());
            }
        }
        setText(getControl().getSelectedLocation());
    }
}
