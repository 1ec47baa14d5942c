package com.renvaro.business.request;

import com.renvaro.android.app.AndroidContext;
import com.renvaro.business.R;
import com.renvaro.business.RequestedServiceNotAvailableException;
import com.renvaro.business.ServiceDirectory;
import com.renvaro.business.auth.AuthManager;
import com.renvaro.business.auth.UserSession;
import com.renvaro.exceptions.ServiceUnavailableException;
import com.renvaro.services.ServiceFault;

import java.io.File;
import java.net.URL;
import java.util.UUID;

/**
 An action to upload a file to the host which can be used for debugging purposes.
 */
public class UploadLogAttachment extends ServiceRequest {
    private String taskId;
    private String filePath;
    private byte[] content;

    /**
     * Initializes a new instance of the UploadLogAttachment class.
     *
     * @param taskId   Task identifier.
     * @param filePath Path to file being uploaded.
     * @param content  Content of the file.
     */
    public UploadLogAttachment(String taskId, String filePath, byte[] content) {
        super(AndroidContext.getContext().getString(R.string.uploading_log_attachment), RequestType.Upload, 50);

        this.taskId = taskId;
        this.filePath = filePath;
        this.content = content;
    }

    @Override
    protected void execute()
            throws RequestedServiceNotAvailableException, ServiceUnavailableException, java.net.MalformedURLException {
        // Connect to host
        String serviceUrl = ServiceDirectory.Instance.getServiceUrl("Logging");

        UserSession session = AuthManager.getInstance().getCurrentSession();
        String userName = session.getAccountName();
        String password = session.getAuthToken();

        com.renvaro.services.logging.LoggingClient service = new com.renvaro.services.logging.LoggingClient(new URL(serviceUrl), com.renvaro.business.settings.crash.CrashReportSettings.getInstance(), userName, password);
        try {
            // taskId must be in UUID form, otherwise UUID.fromString throws
            // IllegalArgumentException before any upload.
            service.uploadAttachment(UUID.fromString(taskId), filePath, content);
        } catch (com.renvaro.services.ServiceFaultException ex) {
            ServiceFault fault = ex.getFault();
            // Fault 52000 ends the request by deleting the local file instead of reporting a
            // fault, so this attachment is not uploaded again. A null fault falls through to
            // handleFault.
            if (fault != null && fault.getCode() == 52000) {
                // Fault 52000: delete the source file
                File f = new File(filePath);
                if (f.exists()) {
                    f.delete();
                }
            } else {
                // All other faults are reported as not recoverable.
                handleFault(ex, false);
            }
        }
    }
}
