package com.renvaro.business.auth.requests;

import com.renvaro.business.ServiceDirectory;
import com.renvaro.business.auth.flow.AuthStep;
import com.renvaro.business.settings.crash.CrashReportSettings;
import com.renvaro.services.identity.IdentityClient;

import java.net.URL;

/**
 * Logs in for the sync side and keeps the token. The back end's only login is Identity's
 * authenticate, so this is what it calls.
 */
public class GatewayLoginRequest implements AuthStep {
    private final String userName;
    private final String password;
    private String authToken;

    public GatewayLoginRequest(String userName, String password) {
        this.userName = userName;
        this.password = password;
    }

    @Override
    public void perform() throws Exception {
        // Throws when Identity is not in the directory, and AuthFlow records that as a failure.
        URL url = new URL(ServiceDirectory.Instance.getServiceUrl("Identity"));
        // authToken stays null until a perform succeeds and is replaced by each later success.
        authToken = new IdentityClient(url, CrashReportSettings.getInstance(), userName, null).authenticate(userName, password);
    }

    public String getAuthToken() {
        return authToken;
    }
}
