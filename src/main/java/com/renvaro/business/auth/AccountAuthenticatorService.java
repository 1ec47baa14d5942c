package com.renvaro.business.auth;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Lets Android's AccountManager reach the app's AccountAuthenticator.
 */
public class AccountAuthenticatorService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind builds a new authenticator around this service.
        return new AccountAuthenticator(this).getIBinder();
    }
}
