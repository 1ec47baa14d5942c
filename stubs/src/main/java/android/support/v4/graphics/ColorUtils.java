package android.support.v4.graphics;

import android.graphics.Color;

/**
 * Stand-in for the Android support library's ColorUtils: works on the framework's colour ints.
 */
public final class ColorUtils {

    private ColorUtils() {
    }

    public static int setAlphaComponent(int color, int alpha) {
        return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
    }
}
