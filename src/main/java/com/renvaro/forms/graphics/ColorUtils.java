package com.renvaro.forms.graphics;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;

import com.renvaro.common.StringUtils;

/**
 * Colours as the form file gives them: "#RRGGBB", "#AARRGGBB", the same without the '#', or a
 * colour name.
 */
public final class ColorUtils {

    private ColorUtils() {
    }

    /** No colour, or one that can't be read, gives the theme's text colour. */
    public static int parseColor(Context context, String colour) {
        if (!StringUtils.isNullOrEmpty(colour)) {
            try {
                // Reads "#RRGGBB", "#AARRGGBB" and colour names such as "red".
                return Color.parseColor(colour);
            } catch (IllegalArgumentException e) {
                try {
                    // Retries with a leading '#', so "FF0000" reads as red. A name with '#'
                    // prepended fails here too.
                    return Color.parseColor("#" + colour);
                } catch (IllegalArgumentException notHex) {
                    // falls through to the default
                }
            }
        }

        // Neither form could be read, so the theme's textColorPrimary is used, or black when the
        // theme sets none.
        TypedArray attributes = context.obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary});
        int textColour = attributes.getColor(0, Color.BLACK);
        // The colour is read before recycle, because a recycled array must not be read again.
        attributes.recycle();
        return textColour;
    }
}
