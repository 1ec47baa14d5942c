/*
 * Tells the Messaging service that one message, identified by its UUID, has been deleted. execute
 * builds a MessagingClient from the current session's account name and auth token and calls
 * markMessageDeleted. Nothing is returned or stored. Faults go to handleFault with a retry flag
 * chosen from the fault code.
 */
package com.renvaro.business.request;

import com.renvaro.android.app.AndroidContext;
import com.renvaro.business.R;
import com.renvaro.business.RequestedServiceNotAvailableException;
import com.renvaro.business.ServiceDirectory;
import com.renvaro.business.auth.AuthManager;
import com.renvaro.business.auth.Login;
import com.renvaro.business.auth.UserSession;
import com.renvaro.business.settings.crash.CrashReportSettings;
import com.renvaro.exceptions.ServiceUnavailableException;
import com.renvaro.services.ServiceFaultException;
import com.renvaro.services.messaging.MessagingClient;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.UUID;

public class MarkMessageDeleted extends ServiceRequest {
    /**
     * Id of the message to mark, fixed at construction.
     */
    private UUID messageId;

    public MarkMessageDeleted(UUID messageId) {
        // Described by a string resource and typed as a plain request rather than an upload or a
        // download.
        super(AndroidContext.getContext().getString(R.string.business_marking_message_as_deleted), RequestType.Request, 40);
        this.messageId = messageId;
    }

    @Override
    protected void execute() throws RequestedServiceNotAvailableException, ServiceUnavailableException, MalformedURLException {
        URL address = new URL(ServiceDirectory.Instance.getServiceUrl("Messaging"));
        UserSession session = AuthManager.getInstance().getCurrentSession();
        String accountName = session.getAccountName();
        // A new client is built on each call, using whatever session is current at that moment.
        MessagingClient client = new MessagingClient(address, CrashReportSettings.getInstance(), accountName, session.getAuthToken());
        try {
            client.markMessageDeleted(this.messageId);
        } catch (ServiceFaultException ex) {
            // Retry depends on the fault code through Login.isRetryableCode.
            handleFault(ex, Login.isRetryableCode(ex.getFault().getCode()));
        }
    }
}
