/*
 * Shows the item groups of one group form item as a table: one data row per group, each followed
 * by a hidden row of edit and remove buttons that appears when the row is selected. The entries
 * list mirrors the form item's groups in order and pairs each with a row object only while it
 * passes the optional filter. The rows list holds those row objects in display order and is also
 * the lock for both lists. Collection and group updates adjust the lists, then post refreshRows to
 * the main thread, which rebuilds the table from entries. Add, edit and delete run on a
 * single-thread executor and hand the group to the renderer, whose complete or cancel callbacks
 * reselect it and redraw; show must follow setFormItem and setDisplayColumns, and hide releases
 * what show registered.
 */
package com.renvaro.forms.controls;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.renvaro.app.R;
import com.renvaro.common.CollectionChangeType;
import com.renvaro.common.CollectionChangedEvent;
import com.renvaro.common.FormUpdateListener;
import com.renvaro.common.StringUtils;
import com.renvaro.logging.Logger;
import com.renvaro.forms.controls.grid.GroupRowData;
import com.renvaro.forms.controls.utils.ActivityUtils;
import com.renvaro.forms.events.CollectionChangedListener;
import com.renvaro.forms.events.UpdateListener;
import com.renvaro.forms.navigation.ControlRenderer;
import com.renvaro.forms.navigation.RetainedGroupListener;
import com.renvaro.forms.navigation.ItemGroupCancelListener;
import com.renvaro.forms.navigation.ItemGroupCompleteListener;
import com.renvaro.forms.formelements.FormElement;
import com.renvaro.forms.formitems.GroupFormItem;
import com.renvaro.forms.structure.FormItem;
import com.renvaro.forms.structure.ItemGroup;
import com.renvaro.forms.formitems.ValuedFormItem;
import com.renvaro.services.logging.LogLevel;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Implements the listener interfaces so that one instance receives form item collection changes,
 * per-group updates, and the renderer's retained-group, complete and cancel callbacks.
 */
public class GroupDataGridControl extends FormControl implements FormUpdateListener, RetainedGroupLoader, CollectionChangedListener, UpdateListener, RetainedGroupListener, ItemGroupCancelListener, ItemGroupCompleteListener {

    /**
     * Group being added or edited through the renderer; written on the executor thread and read
     * again when the renderer reports completion or cancellation.
     */
    ItemGroup currentItemGroup;
    /**
     * A single worker thread, so add, edit and delete work on the form item runs one task at a
     * time in submission order.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    private LinearLayout rootLayout;
    private TableLayout gridTable;
    /**
     * Visible rows in the same relative order as their entries; also the monitor that list changes
     * and table rebuilds synchronize on.
     */
    private List<GroupRowData> rows = new ArrayList<>();
    /**
     * One entry per group of the form item at the same index, kept in step with collection events
     * so that event indexes can be applied to it directly.
     */
    private List<ItemGroupEntry> entries = new ArrayList<>();
    private Button addButton;
    private String groupId;
    private boolean showAddButton;
    private boolean showEditButton;
    private boolean showRemoveButton;
    private boolean readOnly;
    private char itemDelimiter;
    private boolean filteringEnabled;
    private String filterFormItemName;
    private String filterValue;
    private GroupFormItem formItem;

    /**
     * Data row last highlighted; its tag gives the group that edit and delete act on, and it can
     * still point at a row that a later table rebuild detached.
     */
    private TableRow selectedRow;
    private ControlRenderer renderer;
    /**
     * True when the renderer session began from a new group, so completion must add that group to
     * the form item.
     */
    private boolean addingNewGroup;
    private List<FormElement> displayColumns;
    private int visibleRowCount;

    public GroupDataGridControl(Fragment parent) {
        super(parent);
    }

    @Override
    protected View createView(Activity activity) {
        rootLayout = (LinearLayout) LayoutInflater.from(activity).inflate(R.layout.element_group_data_grid, null);
        gridTable = (TableLayout) rootLayout.findViewById(R.id.group_data_grid);
        addButton = (Button) rootLayout.findViewById(R.id.group_add_button);
        // The add button is looked up and wired only here, so setReadOnly and setShowAddButton
        // need createView to have run first.
        addButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                addItemGroup();
            }

        });
        return rootLayout;
    }

    @Override
    protected View getFocusView() {
        return rootLayout;
    }

    public String getId() {
        return groupId;
    }

    public void setId(String id) {
        groupId = id;
    }

    @Override
    public boolean isReadOnly() {
        return readOnly;
    }

    @Override
    public void setReadOnly(boolean value) {
        // Only the add button follows the flag here; the edit and remove buttons read readOnly the
        // next time a row is selected.
        readOnly = value;
        addButton.setEnabled(!readOnly);
    }

    public boolean isShowAddButton() {
        return showAddButton;
    }

    public void setShowAddButton(boolean value) {
        // Visibility is changed only when the flag changes, so setting false while the flag is
        // still false leaves the button as the layout inflated it.
        if (value != showAddButton) {
            showAddButton = value;
            addButton.setVisibility(showAddButton ? View.VISIBLE : View.GONE);
        }
    }

    public boolean isShowEditButton() {
        return showEditButton;
    }

    public void setShowEditButton(boolean value) {
        // Read only in onRowSelected, so the change shows at the next row selection.
        if (value != showEditButton) {
            showEditButton = value;
        }
    }

    public boolean isShowRemoveButton() {
        return showRemoveButton;
    }

    public void setShowRemoveButton(boolean value) {
        // As with the edit flag, this takes effect at the next row selection.
        if (value != showRemoveButton) {
            showRemoveButton = value;
        }
    }

    /**
     * Builds a fresh list of item names, one per column in column order, which each new
     * GroupRowData receives; displayColumns must be set before this runs.
     */
    public List<String> getDisplayFormItemNames() {
        List<String> result = new ArrayList<>();
        for (FormElement column : displayColumns) {
            result.add(column.getFormItemName());
        }
        return result;
    }

    public List<FormElement> getDisplayColumns() {
        return displayColumns;
    }

    public void setDisplayColumns(List<FormElement> value) {
        displayColumns = value;
    }

    public int getVisibleRowCount() {
        return visibleRowCount;
    }

    public void setVisibleRowCount(int value) {
        visibleRowCount = value;
    }

    public boolean isFilteringEnabled() {
        return filteringEnabled;
    }

    public void setIsFilteringEnabled(boolean value) {
        // Rows are rebuilt only when some are already shown; before that, show applies the filter
        // itself as it builds the entries.
        if (value != filteringEnabled) {
            filteringEnabled = value;
            if (rows.size() > 0) {
                refreshRows();
            }
        }
    }

    /**
     * Name of the Form Item containing the Filter Value
     */
    public String getFilterFormItemName() {
        return filterFormItemName;
    }

    public void setFilterFormItemName(String value) {
        // The argument must not be null, because equals is called on it; a null current name
        // compares unequal and is replaced.
        if (!value.equals(filterFormItemName)) {
            filterFormItemName = value;
            if (rows.size() > 0) {
                refreshRows();
            }
        }
    }

    public String getFilterValue() {
        return filterValue;
    }

    public void setFilterValue(String value) {
        // Unlike the other filter setters, a changed value triggers a rebuild even when no rows
        // exist yet.
        if (!value.equals(filterValue)) {
            filterValue = value;
            refreshRows();
        }
    }

    public void setFormItem(GroupFormItem formItem) {
        if (formItem == null)
            throw new IllegalArgumentException("formItem null - Use ClearFormItem() to remove the form item from the control");

        this.formItem = formItem;
        // The control's read-only flag starts from the item's flag, and setReadOnly can override
        // it later.
        readOnly = formItem.isReadOnly();
    }

    @Override
    public void onUpdated(final Object updated) {
        // The work is posted to the main looper because refreshRows creates and changes views.
        new Handler(Looper.getMainLooper()).post(new Runnable() {

            @Override
            public void run() {
                synchronized (rows) {
                    if (isFilteringEnabled()) {
                        if (updated instanceof ItemGroup) {
                            ItemGroup updatedGroup = (ItemGroup) updated;
                            // Matches by object identity, so only the entry holding this exact
                            // group object is updated.
                            for (int i = 0; i < entries.size(); ++i) {
                                ItemGroupEntry entry = entries.get(i);
                                if (entry.getGroup() == updatedGroup) {
                                    boolean matches = matchesFilter(updatedGroup);

                                    //if the group has moved to/from satisfying the filter then update the list
                                    if (matches != entry.hasRow()) {
                                        if (matches) {
                                            //add to rows
                                            int index = findInsertIndex(i);
                                            GroupRowData row = new GroupRowData(updatedGroup, getDisplayFormItemNames());
                                            rows.add(index, row);
                                            entry.setRow(row);
                                        } else {
                                            //remove from rows
                                            rows.remove(entry.getRow());
                                            entry.getRow().dispose();
                                            entry.setRow(null);
                                        }
                                    }

                                    break;
                                }
                            }
                        }
                    }
                }

                // The table is rebuilt after every group update, whether or not filtering is on,
                // and refreshRows recomputes rows from entries anyway.
                refreshRows();
            }
        });
    }

    /**
     * Returns the index in rows where entry entryIndex's new row keeps rows in entry order.
     * Example: entries A (row at 0), B (hidden), C (row at 1); when B becomes visible, C is found
     * with its row at index 1, so B is inserted at 1. If no later entry has a row, the result is
     * rows.size().
     */
    private int findInsertIndex(int entryIndex) {
        //Search for the next entry that has a row
        //if found get the index of that row as insert position
        //if not found add to end of list
        for (int i = entryIndex + 1; i < entries.size(); ++i) {
            if (entries.get(i).hasRow())
                return rows.indexOf(entries.get(i).getRow());
        }

        return rows.size();
    }

    public void clearFormItem() {
        // Removes only the collection listener; the group update listeners and the group-updated
        // listener stay until hide.
        formItem.unregisterCollectionChangedListener(this);
    }

    @Override
    public void show() {
        synchronized (rows) {
            // Entries are built in form item order so that later collection event indexes line up
            // with them; every group gets this control as an update listener whether it is shown
            // or not.
            for (ItemGroup entry : formItem.getItemGroups()) {
                if (isFilteringEnabled() && !matchesFilter(entry)) {
                    //hidden group
                    entries.add(new ItemGroupEntry(entry));
                } else {
                    //active group
                    GroupRowData row = new GroupRowData(entry, getDisplayFormItemNames());
                    rows.add(row);
                    entries.add(new ItemGroupEntry(row));
                }

                entry.addUpdateListener(this);
            }

            // Listeners are registered inside the lock after both lists are built, so an event
            // handled under the same lock sees complete lists.
            formItem.registerCollectionChangedListener(this);
            formItem.registerGroupFormItemUpdatedListener(this);
        }

        refreshRows();

        super.show();
    }

    /**
     * Releases every row and every listener taken in show, so a later show starts from empty
     * lists. clearFormItem removes the collection listener as well.
     */
    @Override
    public void hide() {
        synchronized (rows) {
            rows.clear();
            for (int i = 0; i < entries.size(); ++i) {
                ItemGroupEntry entry = entries.get(i);
                entry.getGroup().removeUpdateListener(this);

                if (entry.hasRow())
                    entry.getRow().dispose();
            }
            entries.clear();

            if (formItem != null) {
                formItem.unregisterCollectionChangedListener(this);
                formItem.unregisterGroupFormItemUpdatedListener(this);
            }

            super.hide();
        }
    }

    /**
     * Recomputes rows from entries under the current filter. Rows of groups that became hidden are
     * disposed and rows are created for groups that became visible. The whole table is then
     * rebuilt: a bold header row, then for each visible group a data row followed by its button
     * row. This puts the header at child 0 and each button row directly after its data row, which
     * onRowSelected depends on.
     */
    private void refreshRows() {

        synchronized (rows) {

            final Activity activity = getActivity();
            // With no live activity no views can be made, so it returns with rows and entries
            // unchanged.
            if (ActivityUtils.isActivityDead(activity)) {
                Logger.log(LogLevel.Warning, "No activity for fragment, so aborting operation on " + getClass().getSimpleName());
                return;
            }

            // rows is refilled in entry order, replacing any insert positions set earlier by
            // onUpdated or onCollectionChanged.
            rows.clear();
            for (int i = 0; i < entries.size(); ++i) {
                ItemGroupEntry entry = entries.get(i);

                boolean visible = true;
                if (isFilteringEnabled() && !matchesFilter(entry.getGroup())) {
                    visible = false;
                }

                // Filtering. Eliminate any rows which don't match the filter
                // value.
                if (visible != entry.hasRow()) {
                    // Visiblity has changed

                    if (visible) {
                        // Now visible, create new row
                        GroupRowData groupRowData = new GroupRowData(entry.getGroup(), getDisplayFormItemNames());
                        rows.add(groupRowData);
                        entry.setRow(groupRowData);
                    } else {
                        // Now hidden, delete row
                        entry.getRow().dispose();
                        entry.setRow(null);
                    }

                } else {
                    if (visible) {
                        // Still visible, show existing row
                        rows.add(entry.getRow());
                    }
                }
            }

            final LayoutInflater inflater = LayoutInflater.from(activity);

            // Every child view is removed, so selectedRow may now point at a detached row.
            gridTable.removeAllViews();

            final TableRow headerRow = new TableRow(activity);
            for (FormElement column : displayColumns) {
                TextView cell = (TextView) inflater.inflate(R.layout.element_group_data_grid_item, null);
                cell.setText(column.getHeaderText());
                cell.setTypeface(Typeface.DEFAULT_BOLD);
                headerRow.addView(cell);
            }

            gridTable.addView(headerRow);

            // Only the last column stretches to fill the remaining width; the other columns wrap
            // their content.
            gridTable.setColumnStretchable(displayColumns.size() - 1, true);

            for (final GroupRowData row : rows) {
                TableRow dataRow = new TableRow(activity);
                dataRow.setTag(row);
                for (int i = 0; i < displayColumns.size(); i++) {
                    TextView cell = (TextView) inflater.inflate(R.layout.element_group_data_grid_item, null);
                    cell.setText(row.getValue(i));
                    dataRow.addView(cell, new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
                }

                dataRow.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        onRowSelected(v);
                    }
                });

                gridTable.addView(dataRow, new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT));

                TableRow buttonRow = new TableRow(activity);

                LinearLayout groupButtons = (LinearLayout) inflater.inflate(R.layout.element_group_data_grid_buttons, null);
                TableRow.LayoutParams params = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
                // The button row's single cell spans all columns, so the buttons sit under the
                // whole data row.
                params.span = displayColumns.size();
                groupButtons.setLayoutParams(params);
                buttonRow.addView(groupButtons);
                // Starts hidden; onRowSelected shows it for the selected row when at least one of
                // its buttons is visible.
                buttonRow.setVisibility(View.GONE);
                gridTable.addView(buttonRow);

                // Reapplies highlight and buttons to a row whose data reports it selected, since
                // the rebuild created new, unhighlighted views.
                if (row.isSelected())
                    onRowSelected(dataRow);
            }
        }

    }

    /**
     * Highlights the clicked data row and hides the previous row's buttons. It then marks the
     * matching group selected on the form item and sets up the edit and remove buttons in the row
     * below.
     */
    private void onRowSelected(View v) {
        final Activity activity = getActivity();
        if (ActivityUtils.isActivityDead(activity)) {
            Logger.log(LogLevel.Warning, "No activity for fragment, so aborting operation on " + getClass().getSimpleName());
            return;
        }

        // Unhighlight the previously selected row
        if (selectedRow != null) {
            selectedRow.setBackgroundColor(Color.TRANSPARENT);
            // Hide the previous entries buttons
            int index = gridTable.indexOfChild(selectedRow);
            if (index != -1)
                gridTable.getChildAt(index + 1).setVisibility(View.GONE);
        }

        // Highlight the selected row
        int selectionColor = activity.getResources().getColor(R.color.ftss_text_colour);
        // The theme text colour at alpha 30 out of 255 gives a faint tint rather than a solid
        // fill.
        v.setBackgroundColor(android.support.v4.graphics.ColorUtils.setAlphaComponent(selectionColor, 30));

        selectedRow = (TableRow) v;
        final GroupRowData row = (GroupRowData) v.getTag();

        // Selection is stored on the groups themselves and compared by integer key: every group
        // whose key equals the clicked group's key is selected, and all others are cleared.
        for (ItemGroup item : formItem.getItemGroups()) {
            item.setSelected(item.getKey() == row.getItemGroup().getKey());
        }

        // The button row is the next child after its data row, because of the order in which
        // refreshRows adds them.
        TableRow buttonRow = (TableRow) gridTable.getChildAt(gridTable.indexOfChild(selectedRow) + 1);

        Button editButton = (Button) buttonRow.findViewById(R.id.group_edit_button);
        Button removeButton = (Button) buttonRow.findViewById(R.id.group_remove_button);

        if (isShowEditButton()) {
            // The same editItemGroup runs either way; only the label changes to view when the row
            // cannot be edited or the control is read-only.
            editButton.setText(row.canEdit() && !readOnly ? R.string.group_edit : R.string.group_view);
            editButton.setVisibility(View.VISIBLE);
        } else {
            editButton.setVisibility(View.GONE);
        }

        removeButton.setVisibility(row.canRemove() && !readOnly && isShowRemoveButton() ? View.VISIBLE : View.GONE);

        // The whole button row stays hidden when neither button is shown, so no empty gap remains
        // under the row.
        if (editButton.getVisibility() == View.VISIBLE || removeButton.getVisibility() == View.VISIBLE)
            buttonRow.setVisibility(View.VISIBLE);
        else
            buttonRow.setVisibility(View.GONE);

        // Listeners are replaced on each selection, and both act on selectedRow at click time
        // rather than on the row captured here.
        editButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                editItemGroup();
            }
        });

        removeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                deleteItemGroup();
            }
        });
    }

    /**
     * A group matches when no filter item name is set, when it has no item of that name, or when
     * the item is not valued. A valued item with a null value fails. Otherwise its text is
     * compared ignoring case; for example, the value YES matches the filter yes.
     */
    private boolean matchesFilter(ItemGroup group) {
        boolean matches = true;
        // Get the filter form item
        if (!StringUtils.isNullOrEmpty(getFilterFormItemName())) {
            FormItem searchItem = group.getFormItem(getFilterFormItemName());

            if (searchItem != null) {
                if (searchItem instanceof ValuedFormItem) {
                    Object value = ((ValuedFormItem) searchItem).getValueObject();

                    if (value == null)
                        matches = false;
                    else
                        matches = value.toString().equalsIgnoreCase(getFilterValue());
                }
            }
        }
        return matches;
    }

    @Override
    public void onCollectionChanged(CollectionChangedEvent e) {
        synchronized (rows) {
            if (e.getType().equals(CollectionChangeType.Add)) {
                // An Add event carries the new group as its first item, along with that group's
                // index among the form item's groups.
                ItemGroup itemGroup = (ItemGroup) e.getItems()[0];
                itemGroup.addUpdateListener(this);

                if (isFilteringEnabled() && !matchesFilter(itemGroup)) {
                    //hidden
                    entries.add(e.getIndex(), new ItemGroupEntry(itemGroup));

                } else {
                    //visible
                    GroupRowData groupRowData = new GroupRowData(itemGroup, getDisplayFormItemNames());
                    entries.add(e.getIndex(), new ItemGroupEntry(groupRowData));

                    // The row goes after every visible entry ahead of it. Example: entries
                    // visible, hidden, visible and a group added at index 3 give 2 visible before
                    // it, so the row goes to rows index 2.
                    int index = countVisibleBefore(e.getIndex());
                    rows.add(index, groupRowData);
                }
            } else if (e.getType().equals(CollectionChangeType.Remove)) {
                // Uses the old index, and the entry is read before it is dropped so its listener
                // and row can be released first.
                ItemGroupEntry entry = entries.get(e.getOldIndex());
                entry.getGroup().removeUpdateListener(this);

                if (entry.hasRow()) {
                    rows.remove(entry.getRow());
                    entry.getRow().dispose();
                    entry.setRow(null);
                }

                entries.remove(e.getOldIndex());

            } else if (e.getType().equals(CollectionChangeType.Replace)) {
            }
        }

        // The form item changes on the executor thread, so the grid is redrawn on the main thread,
        // as for a group update.
        onGroupFormItemUpdated(e.getSource());
    }

    /**
     * Counts the entries with rows among the first index entries; index must not exceed
     * entries.size().
     */
    private int countVisibleBefore(int index) {
        int count = 0;
        for (int i = 0; i < index; ++i)
            if (entries.get(i).hasRow())
                ++count;

        return count;
    }

    /**
     * The new group is created on the executor thread; the renderer then takes over, with this
     * control listening for completion or cancellation.
     */
    private void addItemGroup() {
        // add new group

        executor.execute(new Runnable() {

            @Override
            public void run() {
                currentItemGroup = formItem.createItemGroup();

                if (renderer != null) {
                    addingNewGroup = true;
                    renderer.onGroupStart(getId(), currentItemGroup);
                    renderer.addGroupListener(GroupDataGridControl.this);
                    renderer.addCancelListener(GroupDataGridControl.this);
                }
            }
        });
    }

    private void editItemGroup() {
        // edit last selected item group
        executor.execute(new Runnable() {

            @Override
            public void run() {
                // Reads selectedRow when the task runs, not when the button was clicked.
                currentItemGroup = ((GroupRowData) selectedRow.getTag()).getItemGroup();

                if (renderer != null) {
                    addingNewGroup = false;
                    renderer.onGroupStart(getId(), currentItemGroup);
                    renderer.addGroupListener(GroupDataGridControl.this);
                    renderer.addCancelListener(GroupDataGridControl.this);
                }
            }
        });
    }

    private void deleteItemGroup() {
        // delete last selected item group

        final Activity activity = getActivity();
        if (ActivityUtils.isActivityDead(activity)) {
            Logger.log(LogLevel.Warning, "No activity for fragment, so aborting operation on " + getClass().getSimpleName());
            return;
        }

        // The group comes from the selected row's tag; nothing happens when there is no data or
        // the row cannot be removed.
        final GroupRowData rowData = (GroupRowData) selectedRow.getTag();

        if (rowData == null || !rowData.canRemove())
            return;

        ContextThemeWrapper wrapper = new ContextThemeWrapper(activity, android.R.style.Theme_Holo_Dialog);

        AlertDialog.Builder builder = new AlertDialog.Builder(wrapper);
        // The dialog is not cancelable, so it closes only through yes or no, and only yes removes
        // the group.
        builder.setTitle("Confirm Deletion").setMessage("Are you sure?").setPositiveButton(R.string.dialog_yes_button_text, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        // Removal runs on the executor like add and edit, and the redraw is then
                        // sent back to the UI thread.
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
        }).setNegativeButton(R.string.dialog_no_button_text, null).setCancelable(false);

        builder.show();
    }

    @Override
    public void setRenderer(ControlRenderer renderer) {
        this.renderer = renderer;
    }

    @Override
    public void onItemGroupComplete() {
        // For a new group the add is queued on the executor and not waited for, so the refresh
        // below runs without waiting for it.
        if (addingNewGroup) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    // Add new item group
                    formItem.add(currentItemGroup);
                }
            });
        }
        // The finished group is marked selected before the rebuild so its row can be highlighted
        // again.
        currentItemGroup.setSelected(true);
        refreshRows();

        // Both renderer listeners are dropped here, so the next add or edit registers them again.
        renderer.removeGroupListener(GroupDataGridControl.this);
        renderer.removeCancelListener(GroupDataGridControl.this);
    }

    @Override
    public void onItemGroupCancelled() {
        // currentItemGroup is null only if no add or edit has started; a cancelled new group is
        // not added to the form item here.
        if (currentItemGroup != null)
            currentItemGroup.setSelected(true);

        refreshRows();

        renderer.removeGroupListener(GroupDataGridControl.this);
        renderer.removeCancelListener(GroupDataGridControl.this);
    }

    /**
     * Linear search of entries by integer key; returns null when no entry matches.
     */
    private ItemGroup findGroupById(int groupId) {
        for (ItemGroupEntry entry : entries) {
            if (entry.getGroup().getKey() == groupId)
                return entry.getGroup();
        }

        return null;
    }

    /**
     * Resumes a group the renderer retained: a group with the same key already among the entries
     * is edited, and any other group is treated as new, so completing it adds it.
     */
    @Override
    public void loadRetainedGroup(final ItemGroup group) {
        // Locate the existing group
        currentItemGroup = findGroupById(group.getKey());

        if (currentItemGroup == null) {
            if (renderer != null) {
                // Existing group could not be found, so treat it as a new group retained on the renderer
                currentItemGroup = group;
                addingNewGroup = true;

                renderer.onGroupStart(getId(), group);
                renderer.addGroupListener(GroupDataGridControl.this);
                renderer.addCancelListener(GroupDataGridControl.this);
            }

        } else {
            if (renderer != null) {
                addingNewGroup = false;
                renderer.onGroupStart(getId(), currentItemGroup);
                renderer.addGroupListener(GroupDataGridControl.this);
                renderer.addCancelListener(GroupDataGridControl.this);
            }
        }
    }

    public char getItemDelimiter() {
        return itemDelimiter;
    }

    public void setItemDelimiter(char value) {
        itemDelimiter = value;
    }

    @Override
    public void onGroupFormItemUpdated(Object sender) {
        //refresh the rows on the main thread
        new Handler(Looper.getMainLooper()).post(new Runnable() {

            @Override
            public void run() {
                refreshRows();
            }
        });
    }

    /**
     * Pairs a group with its row. row is null while the group is filtered out, and hasRow is how
     * the list operations tell shown entries from hidden ones.
     */
    private class ItemGroupEntry {
        private ItemGroup group;
        private GroupRowData row;

        public ItemGroup getGroup() {
            return group;
        }

        /**
         * Takes the group from the row, so the pair always refers to the same group.
         */
        public ItemGroupEntry(GroupRowData row) {
            this.row = row;
            this.group = row.getItemGroup();
        }

        public ItemGroupEntry(ItemGroup group) {
            setGroup(group);
        }

        public void setGroup(ItemGroup value) {
            group = value;
        }

        public GroupRowData getRow() {
            return row;
        }

        public void setRow(GroupRowData value) {
            row = value;
        }

        public boolean hasRow() {
            return row != null;
        }
    }
}
