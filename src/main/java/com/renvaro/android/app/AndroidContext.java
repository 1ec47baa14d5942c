package com.renvaro.android.app;

import android.content.Context;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsonorg.JsonOrgModule;

/**
 * Holds the application context, set by the Application when it starts, and the JSON mapper
 * that reads and writes org.json objects.
 */
public final class AndroidContext {

    /**
     * This is null until the Application sets it; volatile so other threads see the value set.
     */
    private static volatile Context context;
    /**
     * One mapper is shared by all callers, with the module for org.json objects.
     */
    private static final ObjectMapper objectMapper = new ObjectMapper().registerModule(new JsonOrgModule());

    private AndroidContext() {
    }

    public static void setContext(Context appContext) {
        context = appContext;
    }

    public static Context getContext() {
        return context;
    }

    public static ObjectMapper getObjectMapper() {
        return objectMapper;
    }
}
