package com.renvaro.forms.controls.dialogs;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import com.renvaro.business.forms.datatree.FormField;
import com.renvaro.business.forms.datatree.FormValue;

/**
 * The constructor with arguments is what callers use; the empty one exists only so the framework
 * can recreate the fragment, in which case every field below stays null and the fragment closes
 * at once, as its field and listener can't be restored.
 */
@SuppressLint("ValidFragment")
public class ControlDialogFragment extends DialogFragment {

    private String titleRef;
    private FormField field;
    private FormValue dataItem;
    private DialogListener listener;

    public ControlDialogFragment() {

    }
    public ControlDialogFragment(final String titleRef,
                                 final FormField field,
                                 final FormValue dataItem,
                                 final DialogListener listener) {
        this.titleRef = titleRef;
        this.field = field;
        this.dataItem = dataItem;
        this.listener = listener;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (listener == null) {
            setShowsDialog(false);
            dismiss();
        }
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {

        // A new SelectionDialog is built on every call, so it always reflects the fields set at
        // construction time.
        return new SelectionDialog(getActivity(), titleRef, field, dataItem, listener);
    }
}
