/*
 * Sends each log entry to Android's log and appends it to a file. Every overload ends in the
 * four-argument log(tag, level, error, message), which picks the Android log method by level and
 * then writes the same entry to current.txt in the Logs folder under the app's files directory.
 * writeToFile and flush share fileLock, so no entry is appended while the file is being renamed.
 * flush renames a non-empty current.txt to a random-UUID ".log" name, so the next write starts a
 * fresh current.txt. Until AndroidContext has a context, entries reach Android's log only.
 */
package com.renvaro.logging;

import android.content.Context;
import android.util.Log;

import com.renvaro.android.app.AndroidContext;
import com.renvaro.services.logging.LogLevel;

import org.joda.time.DateTime;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.UUID;

/**
 * The application log: every entry goes to Android's log under a tag, and to the log file that
 * flush() closes for upload.
 */
public final class Logger {

    /**
     * Tag for the overloads that take none, and for writeToFile's own warning when the file cannot
     * be written.
     */
    private static final String DEFAULT_TAG = "Renvaro";
    private static final String CURRENT_LOG = "current.txt";
    /**
     * Held by writeToFile and flush alike, so a rename never happens in the middle of an append.
     */
    private static final Object fileLock = new Object();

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

    /**
     * Overloads that take no level log at Error.
     */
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

    /**
     * logException, logError and error are further aliases that pass their arguments through to
     * the same four-argument log.
     */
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
        // A missing message falls back to the error's message through String.valueOf, so a
        // throwable with no message gives the text "null". With no error either, the message is an
        // empty string.
        if (message == null) {
            message = error == null ? "" : String.valueOf(error.getMessage());
        }
        // Trace maps to debug, Information to info and Warning to warn. Error, and any other
        // level, goes to Log.e.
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
        // The file gets the same tag, level and message as the Android entry.
        writeToFile(tag, level, error, message);
    }

    /** The folder of the log being written and of the logs closed by flush() that wait to be sent. */
    public static File getLogDirectory() {
        Context context = AndroidContext.getContext();
        // A null result means no context has been set yet. Callers in this class then skip the
        // file.
        if (context == null) {
            return null;
        }
        File dir = new File(context.getFilesDir(), "Logs");
        // Creates the folder when it is absent; an existing folder is left as it is.
        dir.mkdirs();
        return dir;
    }

    /** Closes the log written so far as a ".log" file named by a new id; later entries start a new file. */
    public static void flush() {
        synchronized (fileLock) {
            File dir = getLogDirectory();
            File current = dir == null ? null : new File(dir, CURRENT_LOG);
            // File.length() is 0 both for an empty file and for one that does not exist, so
            // flushing with nothing written makes no empty ".log" file.
            if (current != null && current.length() > 0) {
                // A fresh random UUID gives every closed log its own name, so a flush never
                // overwrites a log that is still waiting to be sent.
                current.renameTo(new File(dir, UUID.randomUUID() + ".log"));
            }
        }
    }

    private static void writeToFile(String tag, LogLevel level, Throwable error, String message) {
        synchronized (fileLock) {
            File dir = getLogDirectory();
            if (dir == null) {
                return;
            }
            // The writer opens in append mode and is closed after each entry, so each entry is on
            // disk before the lock is released.
            try (Writer writer = new FileWriter(new File(dir, CURRENT_LOG), true)) {
                // One line per entry: the current time, then the level's enum name, the tag, a
                // colon and the message, e.g. "<time> Warning Renvaro: text".
                writer.write(DateTime.now() + " " + level + " " + tag + ": " + message + "\n");
                if (error != null) {
                    writer.write(Log.getStackTraceString(error));
                }
            } catch (IOException e) {
                // This goes straight to Android's log instead of through log(), which would try
                // the same file again.
                Log.w(DEFAULT_TAG, "Could not write the log file", e);
            }
        }
    }
}
