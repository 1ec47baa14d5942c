package com.renvaro.core;

import android.content.Context;
import android.content.SharedPreferences;

import com.renvaro.android.app.AndroidContext;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Where the app keeps its files on the device: the downloaded reference data (the form files
 * among it) with the version of each file, and the queue of notifications.
 */
public final class FileLocator {

    /**
     * The SharedPreferences file that maps each file name to its stored version.
     */
    private static final String VERSIONS = "com.renvaro.core.FileVersions";

    private FileLocator() {
    }

    /** The folder of the downloaded reference data, forms included. */
    public static File getFormDirectory() {
        File dir = new File(AndroidContext.getContext().getFilesDir(), "ReferenceData");
        // Created on every call so callers can write into it. The result of mkdirs is ignored, so
        // an existing folder is fine.
        dir.mkdirs();
        return dir;
    }

    public static File getNotificationQueueDirectory() {
        File dir = new File(AndroidContext.getContext().getFilesDir(), "NotificationQueue");
        dir.mkdirs();
        return dir;
    }

    public static boolean fileExists(String fileName) {
        // Returns false for a folder of that name as well as for a missing file.
        return new File(getFormDirectory(), fileName).isFile();
    }

    public static File getFile(String fileName) throws FileNotFoundException {
        File file = new File(getFormDirectory(), fileName);
        if (!file.isFile()) {
            // The message is the full path that was looked for.
            throw new FileNotFoundException(file.getPath());
        }
        return file;
    }

    /** The version that the file was stored with, or null where none was recorded. */
    public static String getFileVersion(String fileName) {
        return versions().getString(fileName, null);
    }

    public static void setFileVersion(String fileName, String version) {
        // commit() writes synchronously, so the version is stored before this returns.
        versions().edit().putString(fileName, version).commit();
    }

    private static SharedPreferences versions() {
        return AndroidContext.getContext().getSharedPreferences(VERSIONS, Context.MODE_PRIVATE);
    }
}
