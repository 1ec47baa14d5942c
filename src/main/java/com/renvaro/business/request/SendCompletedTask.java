/*
 * Sends a completed task to the Task Queue service, reusing the event and user name held by
 * SendEvent and replacing only execute. Credentials are chosen as in SendEvent. The session token
 * is used when the event's user is the signed-in account. Otherwise a stored password for that
 * user is used, falling back to the session token when no password is stored. Fault code 58000 is
 * logged as a warning and dropped; any other fault is logged with the event before going to
 * handleFault.
 */
package com.renvaro.business.request;

import android.accounts.OperationCanceledException;

import com.renvaro.business.RequestedServiceNotAvailableException;
import com.renvaro.business.ServiceDirectory;
import com.renvaro.business.auth.AuthManager;
import com.renvaro.business.auth.Login;
import com.renvaro.business.auth.UserSession;
import com.renvaro.business.settings.crash.CrashReportSettings;
import com.renvaro.logging.Logger;
import com.renvaro.exceptions.ServiceUnavailableException;
import com.renvaro.services.ServiceFaultException;
import com.renvaro.services.logging.LogLevel;
import com.renvaro.services.taskqueue.TaskMessage;
import com.renvaro.services.taskqueue.TaskQueueClient;

import java.io.IOException;
import java.net.URL;

public class SendCompletedTask extends SendEvent {
    public SendCompletedTask(TaskMessage event, String userName) {
        super(event, userName);
    }

    @Override
    protected void execute() throws OperationCanceledException, RequestedServiceNotAvailableException, ServiceUnavailableException, IOException {
        URL address = new URL(ServiceDirectory.Instance.getServiceUrl("Task Queue"));
        TaskQueueClient client = null;
        UserSession session = AuthManager.getInstance().getCurrentSession();
        // equals is called on the session's account name, so an event whose user name is null
        // takes the else branch.
        if (session.getAccountName().equals(getUserName())) {
            client = new TaskQueueClient(address, CrashReportSettings.getInstance(), session.getAccountName(), session.getAuthToken());
        } else {
            String password = AuthManager.getInstance().getPassword(getUserName());
            if (password != null) {
                // The stored password takes the place that the session's auth token has in the
                // other two branches.
                client = new TaskQueueClient(address, CrashReportSettings.getInstance(), getUserName(), password);
            } else {
                Logger.log(LogLevel.Information, "Event has no user, sending with the current user: " + session.getAccountName());
                client = new TaskQueueClient(address, CrashReportSettings.getInstance(), session.getAccountName(), session.getAuthToken());
            }
        }
        try {
            client.sendCompletedTask(getEvent());
        } catch (ServiceFaultException ex) {
            // Returning here means handleFault is never called for this code.
            if (ex.getFault().getCode() == 58000) {
                Logger.log(LogLevel.Warning, "Failed to send completed task because task was unknown; error has been ignored");
                return;
            }
            Logger.logError(ex, "Failed to send event " + getEvent().toString());
            // Other faults are retried according to Login.isRetryableCode.
            handleFault(ex, Login.isRetryableCode(ex.getFault().getCode()));
        }
    }
}
