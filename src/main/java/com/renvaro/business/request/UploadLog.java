/*
 * Uploads one log, given by its id, name and bytes, to the Logging service using the current
 * session's account name and auth token. execute catches no service faults and stores no result.
 */
package com.renvaro.business.request;

import com.renvaro.android.app.AndroidContext;
import com.renvaro.business.R;
import com.renvaro.business.RequestedServiceNotAvailableException;
import com.renvaro.business.ServiceDirectory;
import com.renvaro.business.auth.AuthManager;
import com.renvaro.business.auth.UserSession;
import com.renvaro.business.settings.crash.CrashReportSettings;
import com.renvaro.exceptions.ServiceUnavailableException;
import com.renvaro.services.logging.LoggingClient;

import java.net.MalformedURLException;
import java.net.URL;

public class UploadLog extends ServiceRequest {
    private String logId;
    private String logName;
    /**
     * The log bytes are passed to the client as given.
     */
    private byte[] logData;

    public UploadLog(String logId, String logName, byte[] logData) {
        // Typed as an upload and described by a string resource.
        super(AndroidContext.getContext().getString(R.string.uploading_log), RequestType.Upload, 100);
        this.logId = logId;
        this.logName = logName;
        this.logData = logData;
    }

    @Override
    protected void execute() throws RequestedServiceNotAvailableException, ServiceUnavailableException, MalformedURLException {
        URL address = new URL(ServiceDirectory.Instance.getServiceUrl("Logging"));
        UserSession session = AuthManager.getInstance().getCurrentSession();
        // The client is created and used in one expression and not kept.
        new LoggingClient(address, CrashReportSettings.getInstance(), session.getAccountName(), session.getAuthToken()).uploadLog(this.logId, this.logName, this.logData);
    }
}
