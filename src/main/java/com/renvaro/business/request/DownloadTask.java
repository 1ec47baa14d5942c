/*
 * Downloads one task by id from the Task Queue service in JSON form and exposes it through getTask
 * and hasTask. execute builds a TaskQueueClient from the current session and, on success, stores
 * the response's task. Fault code 58000 is only logged and leaves task unset, so callers should
 * check hasTask before using getTask. Any other fault goes to handleFault, with its retryability
 * taken from Login.isRetryableCode.
 */
package com.renvaro.business.request;

import com.renvaro.android.app.AndroidContext;
import com.renvaro.business.R;
import com.renvaro.business.RequestedServiceNotAvailableException;
import com.renvaro.business.ServiceDirectory;
import com.renvaro.business.auth.AuthManager;
import com.renvaro.business.auth.Login;
import com.renvaro.business.auth.UserSession;
import com.renvaro.logging.Logger;
import com.renvaro.exceptions.ServiceUnavailableException;
import com.renvaro.services.logging.LogLevel;
import com.renvaro.services.taskqueue.ResponseData;

import java.net.URL;
import java.util.UUID;

/**
 * A request to download a particular task from the server.
 */
public class DownloadTask extends ServiceRequest {
    private UUID taskId;
    private ResponseData task;

    public ResponseData getTask() {
        return task;
    }

    public boolean hasTask() {
        // False until execute stores a non-null task from a successful getTask response; a 58000
        // fault keeps it false on a first run.
        return task != null;
    }

    /**
     * Initializes a new instance of the DownloadTask class.
     *
     * @param taskId Identifier of the task to download.
     */
    public DownloadTask(UUID taskId) {
        // Passes the localized description, the Download type and 70 to the ServiceRequest base,
        // where 70 is interpreted.
        super(AndroidContext.getContext().getString(R.string.business_downloading_task), RequestType.Download, 70);
        this.taskId = taskId;
    }

    @Override
    protected void execute()
            throws RequestedServiceNotAvailableException, ServiceUnavailableException, java.net.MalformedURLException {
        // Connect to host
        URL serviceUrl = new URL(ServiceDirectory.Instance.getServiceUrl("Task Queue"));

        UserSession session = AuthManager.getInstance().getCurrentSession();
        String userName = session.getAccountName();
        String password = session.getAuthToken();

        com.renvaro.services.taskqueue.TaskQueueClient service = new com.renvaro.services.taskqueue.TaskQueueClient(serviceUrl, com.renvaro.business.settings.crash.CrashReportSettings.getInstance(), userName, password);
        // The TaskResponse is only unwrapped here; task takes whatever getTask on it returns,
        // which may itself be null.
        try {
            com.renvaro.services.taskqueue.TaskResponse r = service.getTask(taskId, com.renvaro.services.taskqueue.MessageFormat.Json);
            task = r.getTask();
        } catch (com.renvaro.services.ServiceFaultException ex) {
            // Unknown tasks are logged and ignored
            if (ex.getFault().getCode() == 58000) {
                // execute returns normally for this code without calling handleFault, and task
                // keeps its previous value.
                Logger.log(LogLevel.Information, String.format("Unable to download unknown task %1$s", taskId));
            } else {
                handleFault(ex, Login.isRetryableCode(ex.getFault().getCode()));
            }
        }
    }
}
