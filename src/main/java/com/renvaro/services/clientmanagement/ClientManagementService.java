/*
 * Asks the Client Management service whether it still supports this client. checkClient turns a
 * ClientCheckRequest into named arguments, posts them through the inherited call and reads the
 * JSON object answer. Faults and connection failures surface as the base client's exceptions.
 */
package com.renvaro.services.clientmanagement;

import com.renvaro.business.settings.crash.CrashReportSettings;
import com.renvaro.services.ServiceClient;

import org.json.JSONObject;

import java.net.URL;

/**
 * Client of the Client Management service, which says whether it still supports this client.
 */
public class ClientManagementService extends ServiceClient {

    public ClientManagementService(URL serviceUrl, CrashReportSettings settings, String userName, String secret) {
        super(serviceUrl, CrashReportSettings.getClientId(), userName, secret);
    }

    public ClientCheckResponse checkClient(ClientCheckRequest request) {
        JSONObject o = (JSONObject) call("checkClient", args("platform", request.getPlatform(),
                "osVersion", request.getOsVersion(), "clientVersion", request.getClientVersion(),
                "deviceName", request.getDeviceName()));
        // A missing supported flag reads as false, and message and updateUrl are null where absent
        // or JSON null.
        return new ClientCheckResponse(o.optBoolean("supported"), text(o, "message"), text(o, "updateUrl"));
    }
}
