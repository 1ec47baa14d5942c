package com.renvaro.services.logging;

import com.renvaro.business.settings.crash.CrashReportSettings;
import com.renvaro.services.ServiceClient;

import java.net.URL;
import java.util.UUID;

/**
 * Client of the Logging service, which takes the app's logs and the files attached to them.
 */
public class LoggingClient extends ServiceClient {

    public LoggingClient(URL serviceUrl, CrashReportSettings settings, String userName, String secret) {
        // The client id comes from the static CrashReportSettings.getClientId(), not from the
        // settings instance.
        super(serviceUrl, CrashReportSettings.getClientId(), userName, secret);
    }

    public void uploadLog(String logId, String logName, byte[] data) {
        call("uploadLog", args("id", logId, "name", logName, "data", data));
    }

    /**
     * An attachment is tied to a task by its id. A log is identified only by the id and name the
     * caller gives.
     */
    public void uploadAttachment(UUID taskId, String filePath, byte[] content) {
        call("uploadAttachment", args("taskId", taskId, "path", filePath, "data", content));
    }
}
