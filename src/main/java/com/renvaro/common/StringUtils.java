package com.renvaro.common;

/**
 * String helpers.
 */
public final class StringUtils {

    private StringUtils() {
    }

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.length() == 0;
    }

    public static boolean isEmpty(String value) {
        // The same test as isNullOrEmpty, so null also counts as empty.
        return isNullOrEmpty(value);
    }

    /**
     * Compares two strings, nulls first.
     */
    public static int compare(String first, String second, boolean ignoreCase) {
        if (first == null || second == null) {
            // For example, compare(null, "a") is -1, compare("a", null) is 1, and two nulls give
            // 0.
            return first == null ? (second == null ? 0 : -1) : 1;
        }
        return ignoreCase ? first.compareToIgnoreCase(second) : first.compareTo(second);
    }

    /**
     * The part of the value before the first occurrence of the separator, or the whole value
     * where the separator does not occur.
     */
    public static String substringBefore(String value, String separator) {
        if (value == null || separator == null) {
            // A null value comes back as null, and a null separator leaves the value whole.
            return value;
        }
        int index = value.indexOf(separator);
        // For example, substringBefore("a.b.c", ".") is "a". An empty separator matches at index 0
        // and gives "".
        return index < 0 ? value : value.substring(0, index);
    }
}
