package com.renvaro.common;

import android.util.Base64;

/**
 * Turns bytes into text that can be kept in account data (Base64), and back.
 */
public final class BinaryEncoding {

    private BinaryEncoding() {
    }

    public static String encode(byte[] data) {
        // NO_WRAP keeps the text on one line; decode uses the same flag to read it back.
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    public static byte[] decode(String text) {
        return Base64.decode(text, Base64.NO_WRAP);
    }
}
