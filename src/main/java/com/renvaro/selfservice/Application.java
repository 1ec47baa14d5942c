package com.renvaro.selfservice;

import com.renvaro.android.app.AndroidContext;

/**
 * The application object: sets up what the rest of the app relies on when the process starts.
 */
public class Application extends android.app.Application {

    private static Application instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        AndroidContext.setContext(this);
    }

    public static Application getInstance() {
        return instance;
    }
}
