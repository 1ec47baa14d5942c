package com.renvaro.forms.controls.utils;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.widget.Button;
import android.widget.ImageButton;

import com.renvaro.common.StringUtils;
import com.renvaro.forms.graphics.ColorUtils;

/**
 * Gives buttons the colour or background the form asks for.
 */
public final class ButtonStyler {

    private ButtonStyler() {
    }

    /** Tints the button with the colour; no colour takes the tint off again. */
    public static void applyColour(Activity activity, Button button, String colour) {
        // A null tint list removes any earlier tint, so a reused button loses its old colour.
        button.setBackgroundTintList(StringUtils.isNullOrEmpty(colour) ? null
                : ColorStateList.valueOf(ColorUtils.parseColor(activity, colour)));
    }

    /**
     * A null background removes the current one.
     */
    public static void applyStyle(Activity activity, ImageButton button, Drawable background) {
        button.setBackground(background);
    }
}
