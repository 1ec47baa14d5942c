package com.renvaro.services.configuration;

import com.renvaro.business.settings.crash.CrashReportSettings;
import com.renvaro.services.ServiceClient;

import java.net.URL;

/**
 * Client of the Configuration service, which tells where each of the other services is; the
 * calls carry no credentials.
 */
public class ConfigurationClient extends ServiceClient {

    /** @param identifyClient whether the calls carry the app's client id */
    public ConfigurationClient(URL serviceUrl, boolean identifyClient) {
        // With no user name or secret, no X-User or X-Secret header is sent. Without
        // identifyClient, no X-Client-Id is sent either.
        super(serviceUrl, identifyClient ? CrashReportSettings.getClientId() : null, null, null);
    }

    /** The URL of the named service, or null where the environment has no such service. */
    public String getServiceUrl(String serviceName) {
        return (String) call("getServiceUrl", args("name", serviceName));
    }
}
