/*
 * Wraps an inflated Android button as a form control and passes its clicks on to registered
 * listeners. createView inflates the layout, keeps the activity for colouring and wires the button
 * to fireClick. The button field is set only there, so the text, enabled, focus and colour methods
 * need the view to exist first. fireClick checks the fragment's activity, hides the soft keyboard
 * and then calls each listener. Subclasses override it to act before or after that.
 */
package com.renvaro.forms.controls;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;

import com.renvaro.forms.controls.utils.ActivityUtils;
import com.renvaro.forms.controls.utils.ButtonClickListener;
import com.renvaro.forms.controls.utils.ButtonStyler;
import com.renvaro.logging.Logger;
import com.renvaro.services.logging.LogLevel;

import java.util.Collection;
import java.util.HashSet;

public class ButtonControl extends FormControl implements ButtonHost {
    private Button button;
    private int buttonWidthPercentage;
    private boolean autoSize;
    private boolean extraHeight;
    private boolean largeDisplay;
    /**
     * A HashSet, so adding the same listener twice registers it once, and the order in which
     * listeners are called is not fixed.
     */
    private Collection<ButtonClickListener> buttonClickedListeners = new HashSet<ButtonClickListener>();
    private Activity activity;

    public ButtonControl(Fragment parentFragment) {
        super(parentFragment);
    }

    public void addButtonClickedListener(ButtonClickListener listener) {
        buttonClickedListeners.add(listener);
    }

    public void removeButtonClickedListener(ButtonClickListener listener) {
        buttonClickedListeners.remove(listener);
    }

    @Override
    protected View createView(Activity activity) {
        // Kept for setColour, which styles the button with this activity.
        this.activity = activity;
        final LinearLayout container = (LinearLayout) LayoutInflater.from(activity).inflate(com.renvaro.resources.R.layout.element_button, null);
        button = (Button) container.findViewById(com.renvaro.resources.R.id.button_button);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fireClick();
            }
        });

        return container;
    }
    @Override
    protected View getFocusView() {
        return button;
    }

    public String getText() {
        return button.getText().toString();
    }

    public void setText(String value) {
        // The text changes only when a width percentage above zero has been set and the new text
        // differs; otherwise the current label stays.
        if (getButtonWidthPercentage() > 0 && !button.getText().equals(value)) {
            button.setText(value);
        }
    }

    public void setTypeface(Typeface typeface) {
        button.setTypeface(typeface);
    }

    public int getButtonWidthPercentage() {
        return buttonWidthPercentage;
    }

    public void setButtonWidthPercentage(int width) {
        this.buttonWidthPercentage = width;
    }

    public boolean isAutoSize() {
        return autoSize;
    }

    public void setAutoSize(boolean autoSize) {
        this.autoSize = autoSize;
    }

    public boolean isExtraHeight() {
        return extraHeight;
    }

    public void setExtraHeight(boolean extraHeight) {
        this.extraHeight = extraHeight;
    }

    public boolean isLargeDisplay() {
        return largeDisplay;
    }

    public void setLargeDisplay(boolean largeDisplay) {
        this.largeDisplay = largeDisplay;
    }

    public void setColour(String colour) {
        ButtonStyler.applyColour(activity, button, colour);
    }

    public boolean isEnabled() {
        return button.isEnabled();
    }

    public void setEnabled(boolean enabled) {
        button.setEnabled(enabled);
    }

    protected void fireClick() {
        final Activity activity = getActivity();

        // A dead or missing activity stops the click here, before the keyboard is touched or any
        // listener runs.
        if (ActivityUtils.isActivityDead(activity)) {
            Logger.log(LogLevel.Warning, "No activity for fragment, so aborting operation on " + getClass().getSimpleName());
            return;
        }

        // Any failure while hiding the keyboard is swallowed, so the listeners below still get the
        // click.
        try {
            final InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);

            imm.hideSoftInputFromWindow(button.getWindowToken(), 0);
        } catch (Exception e) {
            //deliberately empty
        }

        // Each listener gets this control and the live activity checked above.
        for (ButtonClickListener listener : buttonClickedListeners) {
            listener.onFormControlButtonClicked(this, activity);
        }
    }

    @Override
    public void focus() {
        button.requestFocus();
    }

    public boolean isFocused() {
        return button.hasFocus();
    }

    /**
     * Assumes the root view is a LinearLayout, as the container inflated in createView is.
     */
    public void setAlignment(com.renvaro.forms.formelements.utils.AlignmentSetter alignment) {
        alignment.apply((LinearLayout) getRootView());
    }
}
