/*
 * A labelled form control around a single EditText. Its input type comes from the nested InputType
 * enum, and the multi-line flag is added when plain text is given more than one line. Every text
 * change reports a value change, and validation errors show on the editor.
 */
package com.renvaro.forms.controls;

import android.app.Activity;
import android.app.Fragment;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvaro.resources.R;
import com.renvaro.forms.structure.ErrorMessage;

public class TextBoxControl extends LabelControl {

    private EditText editor;

    private InputType inputType = InputType.TEXT;
    /**
     * Set by setLineCount, and it only affects the TEXT input type.
     */
    private boolean multiLine;

    public TextBoxControl(Fragment fragment) {
        super(fragment);
    }

    @Override
    protected View createView(Activity containingActivity) {
        LayoutInflater layoutInflater = LayoutInflater.from(containingActivity);
        LinearLayout view = (LinearLayout) layoutInflater.inflate(R.layout.element_textbox, null);
        editor = (EditText) view.findViewById(R.id.textbox_editor);

        // Applies whatever input type is stored so far to the freshly inflated editor.
        applyInputType();

        setLabelView((TextView) view.findViewById(R.id.textbox_label));

        editor.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Fires for each edit, including programmatic setText calls.
                notifyValueChanged();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        return view;
    }

    public void setInputType(InputType type) {

        inputType = type;
        applyInputType();
    }

    /**
     * Example: TEXT with three lines gives TYPE_CLASS_TEXT plus TYPE_TEXT_FLAG_MULTI_LINE, while
     * INTEGER with three lines keeps just TYPE_CLASS_NUMBER. It needs the editor, so createView
     * must have run.
     */
    private void applyInputType() {

        int flags = inputType.getFlags();

        if(multiLine && inputType == InputType.TEXT) {
            flags |= android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE;
        }

        editor.setInputType(flags);
    }

    @Override
    protected View getFocusView() {
        return editor;
    }

    public void setText(String text) {
        editor.setText(text);
    }

    public String getText() {
        return editor.getText().toString();
    }

    /**
     * A null length leaves the filters as they are; otherwise any existing filters are replaced by
     * this single length filter.
     */
    public void setMaxLength(Integer maxLength) {
        if (maxLength != null) {
            InputFilter.LengthFilter filter = new InputFilter.LengthFilter(maxLength);
            editor.setFilters(new InputFilter[] { filter });
        }
    }

    /**
     * The input type is reapplied after the flag changes, so going back to one line drops the
     * multi-line flag.
     */
    public void setLineCount(int lineCount) {

        editor.setLines(lineCount);
        multiLine = lineCount > 1;

        applyInputType();
    }

    public void setLargeDisplayLineCount(int lineCount) {
    }

    /**
     * Each constant carries the android.text.InputType bits handed to the editor; PASSWORD is text
     * with the password variation.
     */
    public static enum InputType {

        TEXT(android.text.InputType.TYPE_CLASS_TEXT),
        INTEGER(android.text.InputType.TYPE_CLASS_NUMBER),
        DECIMAL(android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL | android.text.InputType.TYPE_CLASS_NUMBER),
        PASSWORD(android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD | android.text.InputType.TYPE_CLASS_TEXT);

        private int flags;

        InputType(int flags) {

            this.flags = flags;
        }

        public int getFlags() {

            return flags;
        }
    }

    @Override
    public void setError(ErrorMessage errorMessage) {
        // A null message clears the error shown on the editor.
        editor.setError(errorMessage != null ? errorMessage.getMessage() : null);
    }
}
