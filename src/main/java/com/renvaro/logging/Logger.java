package com.renvaro.logging;

import android.util.Log;

import com.renvaro.services.logging.LogLevel;

/**
 * The application log: every entry goes to Android's log under a tag.
 */
public final class Logger {

    private static final String DEFAULT_TAG = "Renvaro";

    private Logger() {
    }

    public static void log(LogLevel level, String message) {
        log(DEFAULT_TAG, level, null, message);
    }

    public static void log(LogLevel level, Throwable error, String message) {
        log(DEFAULT_TAG, level, error, message);
    }

    public static void log(LogLevel level, Throwable error) {
        log(DEFAULT_TAG, level, error, null);
    }

    public static void log(Throwable error) {
        log(DEFAULT_TAG, LogLevel.Error, error, null);
    }

    public static void log(Throwable error, String message) {
        log(DEFAULT_TAG, LogLevel.Error, error, message);
    }

    public static void log(String tag, LogLevel level, String message) {
        log(tag, level, null, message);
    }

    public static void log(String tag, Throwable error, String message) {
        log(tag, LogLevel.Error, error, message);
    }

    public static void log(String tag, Throwable error) {
        log(tag, LogLevel.Error, error, null);
    }

    public static void logException(Throwable error) {
        log(DEFAULT_TAG, LogLevel.Error, error, null);
    }

    public static void logException(LogLevel level, Throwable error) {
        log(DEFAULT_TAG, level, error, null);
    }

    public static void logError(Throwable error, String message) {
        log(DEFAULT_TAG, LogLevel.Error, error, message);
    }

    public static void error(Throwable error, String message) {
        log(DEFAULT_TAG, LogLevel.Error, error, message);
    }

    public static void log(String tag, LogLevel level, Throwable error, String message) {
        if (message == null) {
            message = error == null ? "" : String.valueOf(error.getMessage());
        }
        switch (level) {
            case Trace:
                Log.d(tag, message, error);
                break;
            case Information:
                Log.i(tag, message, error);
                break;
            case Warning:
                Log.w(tag, message, error);
                break;
            default:
                Log.e(tag, message, error);
                break;
        }
    }
}
