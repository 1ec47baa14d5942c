/*
 * Shows one level of a doorstep tree at a time in a single-choice list. Tapping a level with
 * children replaces the list with those children, while tapping a leaf ends the choice. A leaf
 * that requires a location first opens a second dialog with a text field, and only its OK passes
 * the level and the typed text to the listener. Other leaves pass a null location. Cancel on
 * either dialog tells the listener nothing.
 */
package com.renvaro.forms.controls.doorstep;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.renvaro.business.forms.doorstep.DoorstepGroup;
import com.renvaro.business.forms.doorstep.DoorstepLevel;
import com.renvaro.resources.R;

import java.util.List;

/**
 * Leads the user down the doorstep tree one level at a time, the levels on the way to the current
 * schedule marked. A level without levels below it is the choice; when it needs a location, the
 * location is asked for before the listener is told.
 */
@SuppressLint("ValidFragment")
public class DoorstepDialog extends DialogFragment {

    private String title;
    private DoorstepGroup group;
    private DoorstepLevel selected;
    private DoorstepListener listener;
    private ListView list;
    /**
     * The levels currently in the list, so that a tapped position maps back to its level.
     */
    private List<DoorstepLevel> shownLevels;

    /**
     * Only the four-argument constructor sets the group and the listener that onCreateDialog and
     * choose use.
     */
    public DoorstepDialog() {
    }

    public DoorstepDialog(String title, DoorstepGroup group, DoorstepLevel selected, DoorstepListener listener) {
        this.title = title;
        this.group = group;
        this.selected = selected;
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        list = new ListView(getActivity());
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onLevelChosen(shownLevels.get(position));
            }
        });
        // Starts at the group's top levels.
        showLevels(group.getLevels());

        return new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setView(list)
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    private void showLevels(List<DoorstepLevel> levels) {
        shownLevels = levels;
        list.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_single_choice, levels));
        // Walks from the selected level up through its parents and checks each one found in the
        // shown list, so the path to the current schedule stays marked at every depth.
        for (DoorstepLevel onPath = selected; onPath != null; onPath = onPath.getParent()) {
            if (levels.contains(onPath)) {
                list.setItemChecked(levels.indexOf(onPath), true);
            }
        }
    }

    private void onLevelChosen(final DoorstepLevel level) {
        if (!level.getChildren().isEmpty()) {
            // Going down swaps the adapter within the same dialog rather than opening a new one.
            showLevels(level.getChildren());
        } else if (level.requiresLocation()) {
            final EditText location = new EditText(getActivity());
            location.setHint(R.string.doorstep_location_hint);
            new AlertDialog.Builder(getActivity())
                    .setTitle(level.getCaption())
                    .setView(location)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // An empty field still counts, so an empty string is passed as the
                            // location.
                            choose(level, location.getText().toString());
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
        } else {
            choose(level, null);
        }
    }

    private void choose(DoorstepLevel level, String location) {
        listener.onDoorstepItemSelected(level, location);
        // Closes the level dialog only after the listener has run.
        dismiss();
    }
}
