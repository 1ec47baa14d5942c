/*
 * Shows the item groups of a group form item as a table of text rows, one per group that passes an
 * optional filter, and lets the user add, edit, view or remove groups through a renderer. Each
 * group of the form item gets a GroupEntry in groupEntries, in the form item's order. An entry
 * carries a GroupRowData only while it is visible, and visibleRows holds those rows in the same
 * relative order. refreshRows rebuilds visibleRows from the entries and redraws the grid as pairs
 * of a text row and a hidden button row. Update and collection events are posted to the main
 * looper before they touch the lists, while add, edit and remove work runs on a single-thread
 * executor; setFormItem and createView must run before show, which registers the listeners that
 * hide removes.
 */
package com.renvaro.forms.controls;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.renvaro.resources.R;
import com.renvaro.common.CollectionChangeType;
import com.renvaro.common.CollectionChangedEvent;
import com.renvaro.common.FormUpdateListener;
import com.renvaro.common.StringUtils;
import com.renvaro.logging.Logger;
import com.renvaro.forms.controls.grid.GroupRowData;
import com.renvaro.forms.controls.utils.ActivityUtils;
import com.renvaro.forms.events.CollectionChangedListener;
import com.renvaro.forms.events.UpdateListener;
import com.renvaro.forms.formitems.GroupFormItem;
import com.renvaro.forms.navigation.ControlRenderer;
import com.renvaro.forms.navigation.ItemGroupCancelListener;
import com.renvaro.forms.navigation.ItemGroupCompleteListener;
import com.renvaro.forms.navigation.RetainedGroupListener;
import com.renvaro.forms.structure.FormItem;
import com.renvaro.forms.structure.ItemGroup;
import com.renvaro.forms.formitems.ValuedFormItem;
import com.renvaro.services.logging.LogLevel;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Serves as both the form item's listener and, for the length of one add or edit session, the
 * renderer's group and cancel listener.
 */
public class GroupControl extends FormControl implements FormUpdateListener, RetainedGroupLoader, CollectionChangedListener, UpdateListener, RetainedGroupListener, ItemGroupCancelListener, ItemGroupCompleteListener {

    /**
     * Pairs one item group with its grid row; row is null while the group is filtered out, so
     * hasRow is the visibility flag that refreshRows, onUpdated and the index helpers test.
     */
    private class GroupEntry {
        private ItemGroup itemGroup;
        private GroupRowData row;

        public ItemGroup getItemGroup() {
            return this.itemGroup;
        }

        public void setItemGroup(ItemGroup newItemGroup) {
            this.itemGroup = newItemGroup;
        }

        public GroupRowData getRow() {
            return this.row;
        }

        public void setRow(GroupRowData newRow) {
            this.row = newRow;
        }

        public boolean hasRow() {
            return this.row != null;
        }

        /**
         * Builds a visible entry, taking the group from the row so both refer to the same group.
         */
        public GroupEntry(GroupRowData newRow) {
            this.row = newRow;
            this.itemGroup = newRow.getItemGroup();
        }

        /**
         * Builds a hidden entry with no row.
         */
        public GroupEntry(ItemGroup newItemGroup) {
            this.setItemGroup(newItemGroup);
        }
    }

    /**
     * One worker thread, so form item calls from add, edit, remove and completion run off the UI
     * thread one at a time, in the order they were queued.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();

    private ControlRenderer renderer;
    private LinearLayout rootLayout;
    private String id;
    private String filterValue;
    private String filterFormItemName;
    private boolean filteringEnabled;
    private char itemDelimiter;
    private int visibleRowCount;
    private boolean showEditButton;
    private boolean showAddButton;

    private boolean showRemoveButton;

    private boolean readOnly;
    private TableLayout dataGrid;
    private Button addButton;
    /**
     * Group being added or edited in the current renderer session; set by addItemGroup,
     * editItemGroup and loadRetainedGroup, and marked selected when the session ends.
     */
    ItemGroup currentItemGroup;
    private GroupFormItem formItem;
    /**
     * Last data row passed to selectRow; after a redraw it may no longer be a child of dataGrid.
     */
    private TableRow selectedRow;
    /**
     * True when the session began as an add or from an unknown retained group, so
     * onItemGroupComplete inserts currentItemGroup into the form item.
     */
    private boolean adding;
    private List<String> displayFormItemNames;

    public GroupControl(Fragment fragment) {
        super(fragment);

        // Both lists start empty because show appends to them, and the filter setters read
        // visibleRows even before show runs.
        this.visibleRows = new ArrayList<GroupRowData>();
        this.groupEntries = new ArrayList<GroupEntry>();
    }

    /**
     * Rows of visible entries only, ordered as their entries are in groupEntries; this is the
     * order drawn in the grid.
     */
    private List<GroupRowData> visibleRows;
    /**
     * One entry per group of the form item, index-aligned with it so collection events can address
     * entries by index.
     */
    private List<GroupEntry> groupEntries;

    /**
     * Inflates the grid layout; a click on the add button starts an add session through
     * addItemGroup.
     */
    @Override
    protected View createView(Activity activity) {
        this.rootLayout = (LinearLayout) LayoutInflater.from(activity).inflate(R.layout.element_group_data_grid, null);
        this.dataGrid = (TableLayout) rootLayout.findViewById(R.id.group_data_grid);

        this.addButton = (Button) this.rootLayout.findViewById(R.id.group_add_button);
        this.addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addItemGroup();
            }
        });

        return this.rootLayout;
    }

    @Override
    protected View getFocusView() {
        return this.rootLayout;
    }

    public String getId() {
        return this.id;
    }

    public void setId(String strValue) {
        this.id = strValue;
    }

    @Override
    public boolean isReadOnly() {
        return this.readOnly;
    }

    /**
     * Dereferences addButton, so createView must have run; the edit and remove buttons pick up the
     * new value only on the next selectRow.
     */
    @Override
    public void setReadOnly(boolean blnValue) {
        this.readOnly = blnValue;
        this.addButton.setEnabled(!this.readOnly);
    }

    public boolean isShowAddButton() {
        return this.showAddButton;
    }

    public void setShowAddButton(boolean blnTo) {
        // Only a change touches the view; GONE also frees the button's space in the layout.
        if (blnTo != this.showAddButton) {
            this.showAddButton = blnTo;
            this.addButton.setVisibility(this.showAddButton ? View.VISIBLE : View.GONE);
        }
    }

    public boolean isShowEditButton() {
        return this.showEditButton;
    }

    public void setShowEditButton(boolean blnTo) {
        // Stored only; selectRow reads it when it lays out the button row of the row being
        // selected, so a change shows on the next selection.
        if (blnTo != this.showEditButton) {
            this.showEditButton = blnTo;
        }
    }

    public boolean isShowRemoveButton() {
        return this.showRemoveButton;
    }

    public void setShowRemoveButton(boolean blnTo) {
        if (blnTo != this.showRemoveButton) {
            this.showRemoveButton = blnTo;
        }
    }

    public List<String> getDisplayFormItemNames() {
        return displayFormItemNames;
    }

    public void setDisplayFormItemNames(List<String> names) {
        this.displayFormItemNames = names;
    }

    public int getVisibleRowCount() {
        return this.visibleRowCount;
    }

    public void setVisibleRowCount(int intTo) {
        this.visibleRowCount = intTo;
    }

    public boolean isFilteringEnabled() {
        return this.filteringEnabled;
    }

    public void setIsFilteringEnabled(boolean booleanTo) {
        // A change redraws only when some row is currently visible.
        if (booleanTo != this.filteringEnabled) {
            this.filteringEnabled = booleanTo;
            if (this.visibleRows.size() > 0) {
                this.refreshRows();
            }
        }
    }

    public String getFilterFormItemName() {
        return this.filterFormItemName;
    }

    public void setFilterFormItemName(String valueTo) {
        // Calls equals on the new value, so it must not be null; redraws when rows are visible,
        // since matchesFilter reads this name.
        if (!valueTo.equals(this.filterFormItemName)) {
            this.filterFormItemName = valueTo;
            if (this.visibleRows.size() > 0) {
                this.refreshRows();
            }
        }
    }

    public String getFilterValue() {
        return this.filterValue;
    }

    public void setFilterValue(String valueTo) {
        // Same non-null precondition; unlike the other filter setters this redraws on every
        // change, whether or not rows are visible.
        if (!valueTo.equals(this.filterValue)) {
            this.filterValue = valueTo;
            this.refreshRows();
        }
    }

    public void setFormItem(GroupFormItem formItem) {
        // Copies the read-only flag but leaves addButton as it is; show reads this item's groups,
        // so it must be set first.
        if (formItem == null) {
            throw new IllegalArgumentException("formItem null - Use ClearFormItem() to remove the form item from the control");
        } else {
            this.formItem = formItem;
            this.readOnly = formItem.isReadOnly();
        }
    }

    /**
     * Posted to the main looper so the lists and views change on the UI thread. When filtering is
     * on and the update is for a tracked group, that group's visibility is rechecked and its row
     * inserted or disposed in place; any other update only redraws.
     */
    @Override
    public void onUpdated(final Object item) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (isFilteringEnabled() && item instanceof ItemGroup) {
                    ItemGroup updatedItemGroup = (ItemGroup) item;
                    for (int index = 0; index < groupEntries.size(); index++) {
                        GroupEntry entry = groupEntries.get(index);
                        // Identity comparison, so only the exact instance held by the entry
                        // matches.
                        if (entry.getItemGroup() == updatedItemGroup) {
                            boolean blnShouldBeVisible = matchesFilter(updatedItemGroup);
                            if (blnShouldBeVisible != entry.hasRow()) {
                                if (blnShouldBeVisible) {
                                    // The new row goes just before the row of the next visible
                                    // entry, keeping visibleRows in entry order.
                                    int visIndex = findNextVisibleIndex(index);
                                    GroupRowData row = new GroupRowData(updatedItemGroup, getDisplayFormItemNames());
                                    visibleRows.add(visIndex, row);
                                    entry.setRow(row);
                                } else {
                                    // The row leaves visibleRows before it is disposed, and the
                                    // entry drops it so hasRow turns false.
                                    visibleRows.remove(entry.getRow());
                                    entry.getRow().dispose();
                                    entry.setRow(null);
                                }
                            }

                            break;
                        }
                    }
                }

                refreshRows();
            }
        });
    }

    /**
     * Finds where a newly visible entry's row belongs in visibleRows: the position of the row of
     * the first later entry that has one, or the end of the list when none does. Example: entries
     * A, B, C with rows for A and C give visibleRows [A, C]; when B turns visible the search
     * starts at C, whose row sits at 1, so B is inserted at 1, giving [A, B, C].
     */
    private int findNextVisibleIndex(int fromIndex) {
        int retVal = visibleRows.size();
        for (int otherIndex = fromIndex + 1; otherIndex < groupEntries.size(); otherIndex++) {
            if (groupEntries.get(otherIndex).hasRow()) {
                retVal = visibleRows.indexOf(groupEntries.get(otherIndex).getRow());
                break;
            }
        }

        return retVal;
    }

    /**
     * Stops collection events from the form item; the item itself, the group update listeners and
     * the updated listener stay in place.
     */
    public void clearFormItem() {
        this.formItem.unregisterCollectionChangedListener(this);
    }

    @Override
    public void show() {
        // Creates one entry per group in the form item's order, with a row only when filtering is
        // off or the group passes the filter, and listens to every group for updates.
        for (ItemGroup itemGroup : this.formItem.getItemGroups()) {
            if (!this.isFilteringEnabled() || matchesFilter(itemGroup)) {
                GroupRowData row = new GroupRowData(itemGroup, this.getDisplayFormItemNames());
                this.visibleRows.add(row);
                this.groupEntries.add(new GroupEntry(row));
            } else {
                this.groupEntries.add(new GroupEntry(itemGroup));
            }

            itemGroup.addUpdateListener(this);
        }

        // Listeners are registered after the entries exist, so an event handler finds entries
        // aligned with the groups.
        this.formItem.registerCollectionChangedListener(this);
        this.formItem.registerGroupFormItemUpdatedListener(this);


        // Draws the grid before the base show runs.
        this.refreshRows();
        super.show();
    }

    @Override
    public void hide() {
        // Undoes show: every group's update listener is removed and every row disposed before the
        // lists are emptied, so a later show starts from nothing.
        this.visibleRows.clear();

        for (int index = 0; index < this.groupEntries.size(); index++) {
            GroupEntry entry = this.groupEntries.get(index);
            entry.getItemGroup().removeUpdateListener(this);
            if (entry.hasRow()) {
                entry.getRow().dispose();
            }
        }

        this.groupEntries.clear();

        // formItem may still be null if the control was never given one.
        if (this.formItem != null) this.formItem.unregisterCollectionChangedListener(this);
        if (this.formItem != null) this.formItem.unregisterGroupFormItemUpdatedListener(this);

        super.hide();
    }

    /**
     * Skips all work when the fragment's activity is gone, since no views can be built; the lists
     * are then left as they were.
     */
    private void refreshRows() {
        Activity fragmentActivity = getActivity();
        if (ActivityUtils.isActivityDead(fragmentActivity)) {
            Logger.log(LogLevel.Warning, "No activity for fragment, so aborting operation on " + this.getClass().getSimpleName());
            return;
        }

        // visibleRows is rebuilt from the entries each time, so it follows their order whatever
        // incremental edits came before. Entries whose visibility changed gain a new row or have
        // theirs disposed; entries that stay visible keep their existing row object.
        this.visibleRows.clear();
        for (int i = 0; i < groupEntries.size(); i++) {
            GroupEntry entry = groupEntries.get(i);
            boolean blnShouldBeVisible = this.isFilteringEnabled() ? this.matchesFilter(entry.getItemGroup()) : true;
            if (blnShouldBeVisible != entry.hasRow()) {
                if (blnShouldBeVisible) {
                    GroupRowData row = new GroupRowData(entry.getItemGroup(), this.getDisplayFormItemNames());
                    this.visibleRows.add(row);
                    entry.setRow(row);
                } else {
                    entry.getRow().dispose();
                    entry.setRow(null);
                }
            } else {
                if (blnShouldBeVisible) {
                    this.visibleRows.add(entry.getRow());
                }
            }
        }

        LayoutInflater inflater = LayoutInflater.from(fragmentActivity);
        // Each visible row becomes two grid children: the text row at an even index and its button
        // row right after it, which selectRow relies on when it reads index + 1.
        this.dataGrid.removeAllViews();
        for (int i = 0; i < this.visibleRows.size(); i++) {
            GroupRowData row = this.visibleRows.get(i);
            TableRow tableRow = new TableRow(fragmentActivity);
            tableRow.setTag(row);
            TextView textView = (TextView) inflater.inflate(R.layout.element_group_data_grid_item, null);
            StringBuilder builder = new StringBuilder();
            // Appends the delimiter after each display value, then deleteCharAt drops the last
            // one. Example: values Ann and Lee with ',' build "Ann,Lee," and end as "Ann,Lee".
            for (int displayColumn = 0; displayColumn < this.getDisplayFormItemNames().size(); displayColumn++) {
                builder.append(String.format("%1$s%2$s", row.getValue(displayColumn), this.itemDelimiter));
            }

            builder.deleteCharAt(builder.length() - 1);
            textView.setText(builder.toString());
            tableRow.addView(textView);
            // Clicking a text row selects it, which highlights it and shows its buttons.
            tableRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    selectRow(view);
                }  // onClick()
            });

            this.dataGrid.addView(tableRow);

            // Add buttons
            TableRow buttonRow = new TableRow(fragmentActivity);
            LinearLayout buttonLayout = (LinearLayout) inflater.inflate(R.layout.element_group_data_grid_buttons, null);
            TableRow.LayoutParams linearLayoutParams = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
            linearLayoutParams.gravity = Gravity.CENTER;
            buttonLayout.setLayoutParams(linearLayoutParams);
            buttonRow.addView(buttonLayout);
            // Button rows start hidden; only the selected row's button row is shown.
            buttonRow.setVisibility(View.GONE);
            this.dataGrid.addView(buttonRow);

            // Restores the selection after the rebuild, because removeAllViews discarded the
            // previously highlighted TableRow.
            if (row.isSelected()) {
                this.selectRow(tableRow);
            }
        }
    }

    /**
     * Highlights one text row, flags the matching group on the form item as selected, and sets up
     * the edit and remove buttons in the button row below it.
     */
    private void selectRow(View view) {
        Activity fragmentActivity = getActivity();
        if (ActivityUtils.isActivityDead(fragmentActivity)) {
            Logger.log(LogLevel.Warning, "No activity for fragment, so aborting operation on " + this.getClass().getSimpleName());
            return;
        }

        // The previous selection is unhighlighted and its button row hidden; indexOfChild gives -1
        // when a redraw already removed that row, and then there is nothing to hide.
        if (this.selectedRow != null) {
            this.selectedRow.setBackgroundColor(Color.TRANSPARENT);
            int index = this.dataGrid.indexOfChild(this.selectedRow);
            if (index != -1) {
                this.dataGrid.getChildAt(index + 1).setVisibility(View.GONE);
            }
        }

        view.setBackgroundColor(fragmentActivity.getResources().getColor(R.color.pale_blue));
        this.selectedRow = (TableRow) view;
        final GroupRowData row = (GroupRowData) view.getTag();
        // Selection goes by key across all groups of the form item: groups whose key equals the
        // row's group key are flagged, every other group is cleared, and the flag outlives this
        // grid's views.
        for (ItemGroup group : this.formItem.getItemGroups()) {
            group.setSelected(group.getKey() == row.getItemGroup().getKey());
        }

        // And the buttons
        int index = this.dataGrid.indexOfChild(this.selectedRow);
        // The button row is the child right after the text row.
        TableRow buttonRow = (TableRow) this.dataGrid.getChildAt(index + 1);
        Button editButton = (Button) buttonRow.findViewById(R.id.group_edit_button);
        Button removeButton = (Button) buttonRow.findViewById(R.id.group_remove_button);

        // Edit button text
        if (this.isShowEditButton()) {
            // The label is edit for editable rows in a writable control and view otherwise; either
            // way the button starts the same editItemGroup session.
            if (row.canEdit() && !this.readOnly) {
                editButton.setText(R.string.group_edit);
            } else {
                editButton.setText(R.string.group_view);
            }
            editButton.setVisibility(View.VISIBLE);
        } else {
            editButton.setVisibility(View.GONE);
        }

        // Remove shows only when the row allows it, the control is writable and the remove flag is
        // on, all at once.
        removeButton.setVisibility(row.canRemove() && !this.readOnly && this.isShowRemoveButton() ? View.VISIBLE : View.GONE);
        // The whole button row is hidden when neither button is visible, so no empty row takes
        // space.
        if (editButton.getVisibility() == View.VISIBLE || removeButton.getVisibility() == View.VISIBLE) {
            buttonRow.setVisibility(View.VISIBLE);
        } else {
            buttonRow.setVisibility(View.GONE);
        }

        // Listeners are reattached on each selection; the edit and remove paths act on
        // selectedRow, set above.
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                editItemGroup();
            }
        });

        removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                confirmRemove();
            }
        });
    }

    /**
     * Returns true when no filter name is set, when the group has no item by that name, or when
     * that item is not a valued item; a valued item with a null value fails. Otherwise the value's
     * text is compared with filterValue ignoring case, so a value of Open matches a filter value
     * of open.
     */
    private boolean matchesFilter(ItemGroup itemGroup) {
        boolean blnReturn;

        if (StringUtils.isEmpty(this.getFilterFormItemName())) {
            blnReturn = true;
        } else {
            FormItem formItem = itemGroup.getFormItem(this.getFilterFormItemName());
            if (formItem != null) {
                if (!(formItem instanceof ValuedFormItem)) {
                    blnReturn = true;
                } else {
                    Object valueObject = ((ValuedFormItem) formItem).getValueObject();
                    if (valueObject == null) {
                        blnReturn = false;
                    } else {
                        blnReturn = valueObject.toString().equalsIgnoreCase(this.getFilterValue());
                    }
                }
            } else {
                blnReturn = true;
            }
        }

        return blnReturn;
    }

    @Override
    public void onCollectionChanged(final CollectionChangedEvent e) {
        // The form item changes on the executor thread, so, as in onUpdated, the lists are changed
        // and the grid redrawn on the main looper. Only the first item of an Add event is used,
        // and it is inserted at e.getIndex(). This keeps groupEntries index-aligned with the form
        // item's own group list, and Remove relies on that alignment through getOldIndex.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Add and Remove edit both lists before the redraw, so they stay correct even if
                // refreshRows then aborts for a dead activity.
                if (e.getType().equals(CollectionChangeType.Add)) {
                    ItemGroup addedGroup = (ItemGroup) e.getItems()[0];
                    // The new group is listened to whether or not it passes the filter, so a later
                    // update can make it visible.
                    addedGroup.addUpdateListener(GroupControl.this);

                    if (!isFilteringEnabled() || matchesFilter(addedGroup)) {
                        GroupRowData row = new GroupRowData(addedGroup, getDisplayFormItemNames());
                        groupEntries.add(e.getIndex(), new GroupEntry(row));

                        // Runs after the entry is inserted but counts only the indices below it,
                        // so the row lands after every visible row of earlier groups.
                        int visIndex = countVisibleBefore(e.getIndex());
                        visibleRows.add(visIndex, row);
                    } else {
                        groupEntries.add(e.getIndex(), new GroupEntry(addedGroup));
                    }
                } else if (e.getType().equals(CollectionChangeType.Remove)) {
                    // The entry is read at the old index before it is removed; its listener is
                    // dropped and any row is taken out of visibleRows and disposed.
                    GroupEntry entry = groupEntries.get(e.getOldIndex());
                    entry.getItemGroup().removeUpdateListener(GroupControl.this);
                    if (entry.hasRow()) {
                        visibleRows.remove(entry.getRow());
                        entry.getRow().dispose();
                        entry.setRow(null);
                    }

                    groupEntries.remove(e.getOldIndex());
                } else if (e.getType().equals(CollectionChangeType.Replace)) {
                }

                // Every event type, Replace included, ends in a full redraw.
                refreshRows();
            }
        });
    }

    /**
     * Counts entries with rows among indices 0 to beforeIndex - 1, which is the position in
     * visibleRows for a row at beforeIndex. Example: entries A with a row, B without and C with;
     * for index 2 the count is 1, so the row goes right after A's.
     */
    private int countVisibleBefore(int beforeIndex) {
        int intRet = 0;
        for (int entryIndex = 0; entryIndex < beforeIndex; entryIndex++) {
            intRet = this.groupEntries.get(entryIndex).hasRow() ? intRet + 1 : intRet;
        }

        return intRet;
    }

    /**
     * Creates a fresh group on the executor and opens it in the renderer as an add. The group is
     * not in the form item yet: onItemGroupComplete inserts it and onItemGroupCancelled leaves it
     * out. With no renderer, only currentItemGroup changes.
     */
    private void addItemGroup() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                currentItemGroup = formItem.createItemGroup();
                if (renderer != null) {
                    adding = true;
                    renderer.onGroupStart(getId(), currentItemGroup);
                    renderer.addGroupListener(GroupControl.this);
                    renderer.addCancelListener(GroupControl.this);
                }
            }
        });
    }

    /**
     * Opens the selected row's group for editing on the executor; selectedRow is read when the
     * task runs, not at the click, and adding is cleared so completion does not insert the group
     * again.
     */
    private void editItemGroup() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                currentItemGroup = ((GroupRowData) selectedRow.getTag()).getItemGroup();
                if (renderer != null) {
                    adding = false;
                    renderer.onGroupStart(getId(), currentItemGroup);
                    renderer.addGroupListener(GroupControl.this);
                    renderer.addCancelListener(GroupControl.this);
                }
            }
        });
    }

    /**
     * Asks for confirmation before removing the selected row's group; a row that does not allow
     * removal gets no dialog.
     */
    private void confirmRemove() {
        final Activity activity = getActivity();
        if (ActivityUtils.isActivityDead(activity)) {
            Logger.log(LogLevel.Warning, "No activity for fragment, so aborting operation on " + this.getClass().getSimpleName());
            return;
        }

        final GroupRowData rowData = (GroupRowData) selectedRow.getTag();
        if (rowData != null && rowData.canRemove()) {
            ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(activity, android.R.style.Theme_Holo_Dialog);
            AlertDialog.Builder builder = new AlertDialog.Builder(contextThemeWrapper);
            // The dialog cannot be dismissed by back or outside taps, so the user must pick yes or
            // no, and no does nothing.
            builder.setTitle("Confirm Deletion")
                    .setMessage("Are you sure?")
                    .setPositiveButton(R.string.dialog_yes_button_text, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            executor.execute(new Runnable() {
                                @Override
                                public void run() {
                                    // The form item changes on the executor; the redraw is posted
                                    // back to the UI thread because refreshRows touches views.
                                    formItem.remove(rowData.getItemGroup());

                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            refreshRows();
                                        }
                                    });
                                }
                            });
                        }
                    })
                    .setNegativeButton(R.string.dialog_no_button_text, null)
                    .setCancelable(false);

            builder.show();
        }
    }

    @Override
    public void setRenderer(ControlRenderer renderer) {
        this.renderer = renderer;
    }

    /**
     * Ends a renderer session. For an add, the group is inserted into the form item on the
     * executor, and its row appears once the resulting collection event is handled; an edit needs
     * no insert. The group is then marked selected so the redraw reselects its row.
     */
    @Override
    public void onItemGroupComplete() {
        if (this.adding) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    formItem.add(currentItemGroup);
                }
            });
        }

        currentItemGroup.setSelected(true);
        refreshRows();
        // Unregisters the listeners added when the session began; renderer must still be set here.
        renderer.removeGroupListener(this);
        renderer.removeCancelListener(this);
    }

    /**
     * Ends a session without inserting anything; the group, when there is one, is still marked
     * selected and the grid redrawn before the renderer listeners are removed.
     */
    @Override
    public void onItemGroupCancelled() {
        if (currentItemGroup != null) {
            currentItemGroup.setSelected(true);
        }
        refreshRows();
        renderer.removeGroupListener(this);
        renderer.removeCancelListener(this);
    }

    /**
     * Linear search of the entries for the first group with this key; returns null when no entry
     * has it.
     */
    private ItemGroup findItemGroupByKey(int itemGroupKey) {
        ItemGroup retVal = null;
        for (GroupEntry entry : groupEntries) {
            if (entry.getItemGroup().getKey() == itemGroupKey) {
                retVal = entry.getItemGroup();
                break;
            }
        }

        return retVal;
    }

    /**
     * Resumes a session for a retained group. A key found among the entries means an existing
     * group, opened for edit using the entry's own instance rather than the one passed in; an
     * unknown key means an unsaved group, opened as an add so completion inserts it. Without a
     * renderer nothing starts, and currentItemGroup stays null for an unknown key.
     */
    @Override
    public void loadRetainedGroup(ItemGroup itemGroup) {
        this.currentItemGroup = findItemGroupByKey(itemGroup.getKey());
        if (this.currentItemGroup == null) {
            if (renderer != null) {
                this.currentItemGroup = itemGroup;
                this.adding = true;
                renderer.onGroupStart(getId(), itemGroup);
                renderer.addGroupListener(this);
                renderer.addCancelListener(this);
            }
        } else {
            if (renderer != null) {
                this.adding = false;
                renderer.onGroupStart(getId(), currentItemGroup);
                renderer.addGroupListener(this);
                renderer.addCancelListener(this);
            }
        }
    }

    public char getItemDelimiter() {
        return this.itemDelimiter;
    }

    /**
     * Separator placed between display values in each text row; as a char field it is the zero
     * character until set.
     */
    public void setItemDelimiter(char delimiter) {
        this.itemDelimiter = delimiter;
    }

    /**
     * Any change to the group form item as a whole only triggers a redraw, posted to the main
     * looper.
     */
    @Override
    public void onGroupFormItemUpdated(final Object item) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                refreshRows();
            }
        });
    }
}
