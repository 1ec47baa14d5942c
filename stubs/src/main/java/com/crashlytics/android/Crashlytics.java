package com.crashlytics.android;

import android.util.Log;

/**
 * Stand-in for the Crashlytics crash-report service, which can't be had here: a reported
 * exception is written to Android's log.
 */
public final class Crashlytics {

    private Crashlytics() {
    }

    public static void logException(Throwable error) {
        // This only logs; the real service also uploads a report.
        Log.e("Crashlytics", "Reported exception", error);
    }
}
