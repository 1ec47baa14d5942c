/*
 * Reads integer settings from the app's private preferences file named AppConfiguration through
 * one shared instance; nothing here writes them.
 */
package com.renvaro.business.config;

import android.content.Context;

import com.renvaro.android.app.AndroidContext;

/**
 * The app's configuration values, kept by name in the app's preferences.
 */
public final class AppConfiguration {

    private static final AppConfiguration instance = new AppConfiguration();

    private AppConfiguration() {
    }

    public static AppConfiguration getInstance() {
        return instance;
    }

    /**
     * Opens the preferences file on each call and returns defaultValue when the key is absent.
     */
    public int getInt(String key, int defaultValue) {
        return AndroidContext.getContext().getSharedPreferences("AppConfiguration", Context.MODE_PRIVATE).getInt(key, defaultValue);
    }
}
