package com.renvaro.business.settings.crash;

import com.renvaro.android.app.AndroidContext;
import com.renvaro.business.R;

/**
 * Crash-report settings: whether crashes are reported, and the client id that the service
 * clients send with each call.
 */
public final class CrashReportSettings {

    public static final CrashReportSettings instance = new CrashReportSettings();

    private CrashReportSettings() {
    }

    public static CrashReportSettings getInstance() {
        return instance;
    }

    public static Boolean isEnabled() {
        // Read from resources on every call; nothing here changes it at run time.
        return AndroidContext.getContext().getResources().getBoolean(R.bool.crash_reports_enabled);
    }

    public static String getClientId() {
        // The package name serves as the client id, so it is the same on every install of the app.
        return AndroidContext.getContext().getPackageName();
    }
}
