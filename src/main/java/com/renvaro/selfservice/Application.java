package com.renvaro.selfservice;

import com.renvaro.android.app.AndroidContext;
import com.renvaro.business.auth.AuthConfiguration;
import com.renvaro.business.auth.AuthManager;
import com.renvaro.selfservice.ongo.R;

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
        AuthManager.initialize(new AuthConfiguration(getString(R.string.account_type), LoginActivity.class, ClientCheckFailedActivity.class));
    }

    public static Application getInstance() {
        return instance;
    }
}
