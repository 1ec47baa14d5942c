package com.renvaro.common;

import java.util.UUID;

/**
 * UUID constants.
 */
public final class UuidHelper {

    /** The all-zero UUID. */
    public static final UUID EMPTY = new UUID(0L, 0L);

    /**
     * Private, so this holder of constants is never instantiated.
     */
    private UuidHelper() {
    }
}
