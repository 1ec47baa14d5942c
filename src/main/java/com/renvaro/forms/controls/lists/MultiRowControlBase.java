/*
 * Shows a collection of list items as a labelled grid of selectable rows, in single- or
 * multi-select form, as radio buttons, check boxes or push buttons. createView must run first,
 * because it inflates the row container that rebuildRows fills. After that, setItems,
 * setColumnCount and setUsingPushButtons rebuild every row from the items. Colour, selection and
 * read-only changes only refresh the existing rows. Each row click passes through onRowClicked,
 * which syncs the items' selected flags with the buttons, keeps a single selection when
 * multi-select is off, and notifies the value change.
 */
package com.renvaro.forms.controls.lists;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.renvaro.forms.controls.LabelControl;
import com.renvaro.forms.controls.lists.ListRow.RowStyle;
import com.renvaro.forms.controls.utils.ActivityUtils;
import com.renvaro.logging.Logger;
import com.renvaro.services.logging.LogLevel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public abstract class MultiRowControlBase extends LabelControl implements RowClickListener {

    /**
     * Null until setItems; the items themselves hold the selection and colour state that the rows
     * display.
     */
    private Collection<ListItem> items;
    private TableLayout rowContainer;

    /**
     * One row per item, in item order; refilled from scratch by rebuildRows.
     */
    private Collection<ListRow> rows = new ArrayList<>();
    private boolean multiSelect = false;
    private boolean usingPushButtons = false;
    private boolean startOnNewLine = false;
    private boolean readOnly = false;

    /**
     * Number of items per table row; the grid wraps after this many.
     */
    private int columnCount = 1;


    protected MultiRowControlBase(final Fragment fragment) {
        super(fragment);
    }

    protected boolean isMultiSelect() {
        return multiSelect;
    }

    protected void setMultiSelect(final boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    public boolean isUsingPushButtons() {
        return usingPushButtons;
    }

    public void setUsingPushButtons(final boolean usePushButtons) {
        this.usingPushButtons = usePushButtons;
        rebuildRows();
    }

    public void setStartOnNewLine(final boolean newLine) {
        final Activity activity = getActivity();
        if (ActivityUtils.isActivityDead(activity)) {
            Logger.log(
                    LogLevel.Warning,
                    "No activity for fragment, so aborting operation on "
                            + getClass().getSimpleName());
            return;
        }

        // A change reinflates the whole container, replacing the label view and the row container
        // with new, empty ones.
        if (newLine != startOnNewLine) {
            startOnNewLine = newLine;

            inflateLayout(activity, (LinearLayout) getRootView());
        }
    }

    public void setColumnCount(final int columns) {
        columnCount = columns;

        rebuildRows();
    }

    public void setLargeButtons(final boolean largeButtons) {
        // No action
    }

    public void setExtraSpacing(final boolean extraSpacing) {
        // No action
    }

    /**
     * An empty or null list clears every item colour and rebuilds the rows, because a row keeps
     * its colour when its item's is cleared; otherwise colours are paired with items by position,
     * and extra entries on either side are ignored.
     */
    public void setItemColours(final Collection<String> colors) {
        if (colors == null || colors.size() == 0)
        {
            // Requires items to have been set, since both branches iterate over them.
            for (ListItem item : items)
            {
                item.setColor(null);
            }

            rebuildRows();
        }
        else
        {
            final String[] colorArray = colors.toArray(new String[colors.size()]);
            final ListItem[] listItemArray = items.toArray(new ListItem[items.size()]);

            // With three items and colours a and b, the first item gets a, the second gets b and
            // the third keeps its colour.
            for (int i = 0; i < colorArray.length && i < listItemArray.length; ++i)
            {
                final String color = colorArray[i];
                ListItem item = listItemArray[i];
                item.setColor(color);
            }

            // A refresh is enough here, as each paired item now has a non-null colour that refresh
            // applies.
            refreshRows();
        }
    }

    /**
     * Subclasses may override this; the layout must contain the label view and the table container
     * that inflateLayout looks up.
     */
    protected int getRowContainerLayout()
    {
        return com.renvaro.resources.R.layout.element_rowcontainer_wide;
    }

    @Override
    protected View createView(final Activity activity) {

        final LayoutInflater inflater = LayoutInflater.from(activity);

        final LinearLayout layout = (LinearLayout) inflater.inflate(com.renvaro.resources.R.layout.element_empty_root, null);

        inflateLayout(activity, layout);

        return layout;
    }

    private void inflateLayout(final Context context, final LinearLayout layout)
    {
        final LayoutInflater inflater = LayoutInflater.from(context);
        final LinearLayout rowLayout = (LinearLayout) inflater.inflate(getRowContainerLayout(), null);



        setLabelView((TextView) rowLayout.findViewById(com.renvaro.resources.R.id.rowscontainer_label));

        rowContainer = (TableLayout) rowLayout.findViewById(com.renvaro.resources.R.id.rowscontainer_container);

        // Clearing the root first lets this run again from setStartOnNewLine without stacking a
        // second container.
        layout.removeAllViews();
        layout.addView(rowLayout);
    }

    public void setItems(final Collection<ListItem> items) {
        this.items = items;

        rebuildRows();
    }

    public Collection<ListItem> getItems() {
        return items;
    }

    public void setSelectedItems(final Collection<String> values) {
        // Checked before anything else, so in single-select mode two values throw even when no
        // items are set.
        if (!multiSelect && values.size() > 1) {
            throw new IllegalArgumentException("Cannot select multiple items because multiple is disallowed");
        }
        if (items != null) {

            // Select the correct items from the given values.
            List<ListItem> selectedItems = new ArrayList<ListItem>();
            // Each value selects the first item with an equal value; values with no match are
            // skipped.
            for (final String value : values) {
                for (final ListItem item : items) {
                    if (item.getValue().equals(value)) {
                        selectedItems.add(item);
                        break;
                    }
                }
            }

            // In multi-select mode matched items are added to the selection, and other items keep
            // their current state.
            if (multiSelect) {
                for (final ListItem item : selectedItems) {
                    item.setSelected(true);
                }
            } else {
                // In single-select mode the first match wins and every other item is cleared; with
                // no match, for example an empty list, nothing stays selected.
                final ListItem selectedItem = selectedItems.size() == 0 ? null : selectedItems.get(0);

                for (final ListItem item : items) {
                    item.setSelected(item == selectedItem);
                }
            }

            refreshRows();
        }
    }

    public List<String> getSelectedItemValues() {
        final List<String> result = new ArrayList<String>();

        // Values come out in item order, not in the order they were selected.
        for (final ListItem i : items) {
            if (i.isSelected()) {
                result.add(i.getValue());
            }
        }

        return result;
    }

    private void rebuildRows() {
        final Activity activity = getActivity();
        // When the activity is gone nothing changes and the old rows stay.
        if (ActivityUtils.isActivityDead(activity)) {
            Logger.log(
                    LogLevel.Warning,
                    "No activity for fragment, so aborting operation on "
                            + getClass().getSimpleName());
            return;
        }

        // Each rebuild drops the old ListRow objects and creates new ones, so rows fetched earlier
        // from getRows are no longer shown.
        rows.clear();
        rowContainer.removeAllViews();
        if (items != null ) {
            TableRow tableRow = null;
            // Position within the current table row, counted from 1.
            int index = 1;

            for (final ListItem i : items) {
                if (tableRow == null) {
                    tableRow = new TableRow(activity);
                    final TableLayout.LayoutParams tlLayoutParams =
                            new TableLayout.LayoutParams(
                                    LayoutParams.WRAP_CONTENT,
                                    LayoutParams.WRAP_CONTENT);

                    rowContainer.addView(tableRow, tlLayoutParams);
                }

                final ListRow row = createRow(activity, i, this);
                // setButtonReadOnly takes the read-only flag and inverts it, so true disables the
                // button.
                row.setButtonReadOnly(readOnly);

                final TableRow.LayoutParams trLayoutParams =
                        new TableRow.LayoutParams(
                                LayoutParams.WRAP_CONTENT,
                                LayoutParams.WRAP_CONTENT);

                tableRow.addView(row.getRowView(), trLayoutParams);

                rows.add(row);

                // Five items with columnCount 2 give table rows of 2, 2 and 1. A columnCount below
                // 1 is never matched, so all items then share one table row.
                if (index == columnCount) {
                    tableRow = null;
                    index = 1;
                } else {
                    ++index;
                }
            }
        }
    }

    private void refreshRows()
    {
        for (ListRow row : rows)
        {
            row.refresh();
            row.setButtonReadOnly(readOnly);
        }
    }

    protected ListRow createRow(final Activity activity, final ListItem listItem, final RowClickListener listener)
    {
        // Push buttons take precedence, so a multi-select control using push buttons gets BUTTONS
        // rows.
        final RowStyle rowStyle =
                usingPushButtons ?
                        RowStyle.BUTTONS :
                        (multiSelect ?
                                RowStyle.LIST_MULTI :
                                RowStyle.LIST_SINGLE);

        return new ListRow(activity, listItem, rowStyle, listener);
    }

    @Override
    protected View getFocusView() {
        return rowContainer;
    }

    protected Collection<ListRow> getRows()
    {
        return rows;
    }

    @Override
    public void onRowClicked(final ListRow row) {
        // Copies the toggled button state into the item; a toggle button that was already on has
        // just turned itself off.
        row.applyCheckedState();

        // In single-select mode a click always selects the clicked row.
        if (!row.getItem().isSelected() && !multiSelect)
        {
            row.getItem().setSelected(true);
            row.refresh();
        }

        if(!isMultiSelect())
        {
            // Checks only the clicked row and clears every other one, whatever the items held
            // before.
            for(final ListRow r : getRows())
            {
                final boolean isChecked = (r == row);
                r.getButton().setChecked(isChecked);
                r.getItem().setSelected(isChecked);
            }
        }

        // Called on every click, even when the selection ends up unchanged.
        notifyValueChanged();
    }

    @Override
    public void setReadOnly(final boolean readOnly) {
        // Only an actual change refreshes the rows; rebuildRows applies the flag to new rows
        // itself.
        if (this.readOnly != readOnly) {
            this.readOnly = readOnly;
            refreshRows();
        }
    }

}
