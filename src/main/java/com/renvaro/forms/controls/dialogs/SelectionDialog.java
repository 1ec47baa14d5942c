/*
 * Flattens a field's value tree depth-first into parallel lists of nodes and indented texts. It
 * shows the texts as a single-choice list, and when a node is tapped it passes that node to the
 * listener and then closes.
 */
package com.renvaro.forms.controls.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.renvaro.business.forms.datatree.FormField;
import com.renvaro.business.forms.datatree.FormValue;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows a value tree as one list, each node indented below its parent, with the current value
 * marked. A tap on a node picks it and closes the dialog.
 */
public class SelectionDialog extends Dialog {

    /**
     * Position i in the list view maps to nodes.get(i) and texts.get(i); addNodes fills both lists
     * together, so they stay the same length.
     */
    private final List<FormValue> nodes = new ArrayList<>();
    private final List<String> texts = new ArrayList<>();

    public SelectionDialog(Activity activity, String title, FormField field, FormValue current, final DialogListener listener) {
        super(activity);
        setTitle(title);
        addNodes(field.getValues(), "");

        ListView list = new ListView(activity);
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        list.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_single_choice, texts));
        // indexOf relies on FormValue equality; a current value not found in the tree leaves
        // nothing marked.
        int currentIndex = nodes.indexOf(current);
        if (currentIndex >= 0) {
            list.setItemChecked(currentIndex, true);
            list.setSelection(currentIndex);
        }
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The listener runs before dismiss, so it is called while the dialog is still
                // showing.
                listener.onTreeItemSelected(nodes.get(position));
                dismiss();
            }
        });
        setContentView(list);
    }

    private void addNodes(List<FormValue> values, String indent) {
        for (FormValue value : values) {
            nodes.add(value);
            texts.add(indent + value.getDisplayText());
            // Each level down adds four spaces, so a grandchild's text is shown with eight spaces
            // in front of it.
            addNodes(value.getChildren(), indent + "    ");
        }
    }
}
