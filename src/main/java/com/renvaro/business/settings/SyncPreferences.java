package com.renvaro.business.settings;

import android.content.Context;

import com.renvaro.android.app.AndroidContext;
import com.renvaro.business.R;

/**
 * Whether the tasks are synchronised in the background: the setting in the app's default
 * preferences, with the resource sync_enabled as its default.
 */
public final class SyncPreferences {
    private static final String KEY = "sync_enabled";

    private SyncPreferences() {
    }

    public static boolean isEnabled() {
        Context context = AndroidContext.getContext();
        // This is the file name the default shared preferences use, so a settings screen built on
        // them reads and writes the same value.
        return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE)
                .getBoolean(KEY, context.getResources().getBoolean(R.bool.sync_enabled));
    }
}
