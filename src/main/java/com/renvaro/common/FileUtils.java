/*
 * Reads and writes whole files as UTF-8 text in one call each, and gives a file's bare name.
 */
package com.renvaro.common;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * File helpers.
 */
public final class FileUtils {

    private FileUtils() {
    }

    /** The file's name without its directory. */
    public static String getFileName(File file) {
        return file.getName();
    }

    public static String readText(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    public static void writeText(File file, String text) throws IOException {
        // Creates the file or overwrites what it held; the folder must already exist.
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }
}
