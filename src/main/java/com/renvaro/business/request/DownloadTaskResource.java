package com.renvaro.business.request;

import com.renvaro.android.app.AndroidContext;
import com.renvaro.business.R;
import com.renvaro.business.RequestedServiceNotAvailableException;
import com.renvaro.business.ServiceDirectory;
import com.renvaro.business.auth.AuthManager;
import com.renvaro.business.auth.UserSession;
import com.renvaro.exceptions.ServiceUnavailableException;

import java.net.URL;

/**
 * A request to download a resource for a task from the server.
 */
public class DownloadTaskResource extends ServiceRequest {
    private String taskId;
    private String resourceName;
    private int length;

    public int getLength() {
        return length;
    }

    /**
     * Initializes a new instance of the DownloadTaskResource class.
     *
     * @param taskId  Identifier of task containing resource to download.
     * @param resource Name of resource to download.
     */
    public DownloadTaskResource(String taskId, String resource) {
        super(AndroidContext.getContext().getString(R.string.business_downloading_task_resource), RequestType.Download, 80);
        this.taskId = taskId;
        resourceName = resource;
    }

    @Override
    protected void execute()
            throws RequestedServiceNotAvailableException, ServiceUnavailableException, java.net.MalformedURLException {
        // Connect to host
        String serviceUrl = ServiceDirectory.Instance.getServiceUrl("Task Queue");
        UserSession session = AuthManager.getInstance().getCurrentSession();
        String userName = session.getAccountName();
        String password = session.getAuthToken();

        com.renvaro.services.taskqueue.TaskQueueClient service = new com.renvaro.services.taskqueue.TaskQueueClient(new URL(serviceUrl), com.renvaro.business.settings.crash.CrashReportSettings.getInstance(), userName, password);

        try {
            // length holds the value the service returns and stays 0 if both calls fail.
            length = service.downloadResource(taskId, resourceName);
        } catch (com.renvaro.services.ServiceFaultException ex) {
            // Fault 50012 on a download by resource name leads to a second attempt that downloads
            // all resources for the task. A fault on that attempt is reported as not recoverable.
            if (ex.getFault() != null && ex.getFault().getCode() == 50012) {
                // Fault 50012: try again with the task-only call
                try {
                    length = service.downloadResources(taskId);
                } catch (com.renvaro.services.ServiceFaultException resourcesFault) {
                    handleFault(resourcesFault, false);
                }
            } else {
                handleFault(ex, false);
            }
        }
    }
}
