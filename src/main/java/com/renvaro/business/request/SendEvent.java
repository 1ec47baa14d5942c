/*
 * Uploads a task event to the Task Queue service for the user recorded with the event, who need
 * not be the signed-in account. The constructor records the event and user name and builds the
 * description from the event's display name. SendCompletedTask extends this class and reads both
 * values through the protected getters. execute picks credentials in three steps, builds a
 * TaskQueueClient and calls sendEvent. Fault code 58000 is only logged, and other faults are
 * logged and passed to handleFault.
 */
package com.renvaro.business.request;

import android.accounts.OperationCanceledException;

import com.renvaro.android.app.AndroidContext;
import com.renvaro.business.R;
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

public class SendEvent extends ServiceRequest {
    /**
     * The event to send; it also supplies the description and, through toString, the text of error
     * logs.
     */
    private TaskMessage event;
    /**
     * User the event belongs to, compared with the current session's account name to choose
     * credentials.
     */
    private String userName;

    protected TaskMessage getEvent() {
        return this.event;
    }

    protected String getUserName() {
        return this.userName;
    }

    public SendEvent(TaskMessage event, String userName) {
        // The event's display name is formatted into the string resource, so event must not be
        // null here.
        super(AndroidContext.getContext().getString(R.string.business_sending_event, event.getDisplayName()), RequestType.Upload, 80);
        setRequiresAuth(true);
        this.event = event;
        this.userName = userName;
    }

    @Override
    protected void execute() throws OperationCanceledException, RequestedServiceNotAvailableException, ServiceUnavailableException, IOException {
        URL address = new URL(ServiceDirectory.Instance.getServiceUrl("Task Queue"));
        TaskQueueClient client = null;
        UserSession session = AuthManager.getInstance().getCurrentSession();
        // Same user: the session's auth token is used.
        if (session.getAccountName().equals(getUserName())) {
            client = new TaskQueueClient(address, CrashReportSettings.getInstance(), session.getAccountName(), session.getAuthToken());
        } else {
            // Different user: a stored password for that user is looked up and used as the
            // credential.
            String password = AuthManager.getInstance().getPassword(getUserName());
            if (password != null) {
                client = new TaskQueueClient(address, CrashReportSettings.getInstance(), getUserName(), password);
            } else {
                // For example, an event recorded for another user with no stored password is sent
                // as the signed-in account, and this line logs that account's name.
                Logger.log(LogLevel.Information, "Event has no user, sending with the current user: " + session.getAccountName());
                client = new TaskQueueClient(address, CrashReportSettings.getInstance(), session.getAccountName(), session.getAuthToken());
            }
        }
        try {
            client.sendEvent(this.event);
        } catch (ServiceFaultException ex) {
            // handleFault is skipped for this code; the warning is the only trace left.
            if (ex.getFault().getCode() == 58000) {
                Logger.log(LogLevel.Warning, "Failed to send event for unknown task; error has been ignored");
                return;
            }
            Logger.logError(ex, "Failed to send event " + this.event.toString());
            // Other faults are logged with the event and retried or not according to Login.isRetryableCode.
            handleFault(ex, Login.isRetryableCode(ex.getFault().getCode()));
        }
    }
}
