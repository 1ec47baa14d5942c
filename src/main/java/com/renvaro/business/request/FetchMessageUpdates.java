/*
 * Sends a list of message updates to the Messaging service and keeps the list of updates it
 * returns. execute resolves the service address and builds a MessagingClient from the current
 * session's account name and auth token. It then stores the reply in messages, which getMessages
 * returns later. Unlike the task queue and reference data requests, the retry flag for a fault
 * depends on its code.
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
import com.renvaro.services.messaging.MessageUpdate;
import com.renvaro.services.messaging.MessagingClient;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

public class FetchMessageUpdates extends ServiceRequest {
    /**
     * The updates to submit, kept as the caller's list and passed to getMessageUpdates.
     */
    private List<MessageUpdate> updates;
    /**
     * Reply from the service, null until execute stores a result.
     */
    private List<MessageUpdate> messages;

    public List<MessageUpdate> getMessages() {
        return messages;
    }

    public FetchMessageUpdates(List<MessageUpdate> updates) {
        // Described by a string resource and typed as a download.
        super(AndroidContext.getContext().getString(R.string.business_get_message_updates), RequestType.Download, 70);
        this.updates = updates;
    }

    @Override
    protected void execute() throws RequestedServiceNotAvailableException, ServiceUnavailableException, MalformedURLException {
        URL address = new URL(ServiceDirectory.Instance.getServiceUrl("Messaging"));
        UserSession session = AuthManager.getInstance().getCurrentSession();
        String accountName = session.getAccountName();
        // A new client is built on each call, using whatever session is current at that moment.
        MessagingClient client = new MessagingClient(address, CrashReportSettings.getInstance(), accountName, session.getAuthToken());
        try {
            this.messages = client.getMessageUpdates(this.updates);
        } catch (ServiceFaultException ex) {
            // Whether a fault may be retried depends on its code, as decided by Login.isRetryableCode.
            handleFault(ex, Login.isRetryableCode(ex.getFault().getCode()));
        }
    }
}
