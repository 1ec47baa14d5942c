package com.renvaro.forms.controls.utils;

import android.app.Activity;
import android.graphics.drawable.Drawable;

import com.renvaro.core.FileLocator;

import java.io.File;
import java.util.Locale;

/**
 * Finds images by name: among the app's drawables first, then among the downloaded reference data.
 */
public final class ImageUtils {

    private ImageUtils() {
    }

    /** The menu icon of a form: the drawable "fico_" and the form name; null when there is none. */
    public static Drawable getFormIcon(String formName, Activity activity) {
        return getDrawableByName("fico_" + formName, activity);
    }

    /** The menu icon of a category: the drawable "cico_" and the category; null when there is none. */
    public static Drawable getCategoryIcon(String category, Activity activity) {
        return getDrawableByName("cico_" + category, activity);
    }

    /**
     * A drawable's name is the image name in lower case, without an image file's extension, and with
     * every other character that is not a letter or digit made '_'. Null when no image has the name.
     */
    public static Drawable getDrawableByName(String imageName, Activity activity) {
        // For example "Site Photo.PNG" becomes "site_photo": the extension goes first, then the
        // case, then the space.
        String resourceName = imageName.replaceFirst("(?i)\\.(png|jpe?g|gif|bmp|webp)$", "").toLowerCase(Locale.ENGLISH).replaceAll("[^a-z0-9_]", "_");
        // getIdentifier gives 0 when no drawable has the name.
        int id = activity.getResources().getIdentifier(resourceName, "drawable", activity.getPackageName());
        if (id != 0) {
            return activity.getResources().getDrawable(id, activity.getTheme());
        }

        // The file lookup uses the name as given, with its extension and case intact.
        File file = new File(FileLocator.getFormDirectory(), imageName);
        // A missing path or a directory gives null.
        return file.isFile() ? Drawable.createFromPath(file.getPath()) : null;
    }
}
