package com.renvaro.services.registration;

import com.renvaro.business.settings.crash.CrashReportSettings;
import com.renvaro.services.ServiceClient;
import com.renvaro.services.taskqueue.ResponseData;
import com.renvaro.services.taskqueue.TaskMessage;
import com.renvaro.services.taskqueue.TaskQueueClient;

import org.json.JSONObject;

import java.net.URL;

/**
 * Client of the Registration service, which takes requests from a device that has no signed-in
 * user yet; the calls carry no credentials.
 */
public class RegistrationClient extends ServiceClient {

    /** @param identifyClient whether the calls carry the app's client id */
    public RegistrationClient(URL serviceUrl, boolean identifyClient) {
        // userName and secret are null, so the calls go without credentials. The client id is sent
        // only when identifyClient is true.
        super(serviceUrl, identifyClient ? CrashReportSettings.getClientId() : null, null, null);
    }

    public ResponseData sendRequest(TaskMessage request) {
        // The request and answer use the same shape as Task Queue requests, built and read by
        // TaskQueueClient.message and data.
        return TaskQueueClient.data((JSONObject) call("sendRequest", TaskQueueClient.message(request)));
    }
}
