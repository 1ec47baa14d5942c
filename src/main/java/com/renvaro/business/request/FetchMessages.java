/*
 * Fetches full messages from the Messaging service for a list of message ids and keeps them for
 * the caller. The constructor stores the ids. execute builds a MessagingClient with the current
 * session's account name and auth token, then calls getMessages with the ids. It stores the
 * result, which this class's getMessages returns afterwards.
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
import com.renvaro.services.messaging.Message;
import com.renvaro.services.messaging.MessagingClient;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.UUID;

public class FetchMessages extends ServiceRequest {
    /**
     * Ids of the messages to fetch, kept as given.
     */
    private List<UUID> messageIds;
    /**
     * Messages returned by the service, null until execute stores a result.
     */
    private List<Message> messages;

    public List<Message> getMessages() {
        return messages;
    }

    public FetchMessages(List<UUID> messageIds) {
        super(AndroidContext.getContext().getString(R.string.business_get_messages), RequestType.Download, 70);
        this.messageIds = messageIds;
    }

    @Override
    protected void execute() throws RequestedServiceNotAvailableException, ServiceUnavailableException, MalformedURLException {
        // The address comes from the service directory under the key "Messaging". A value that is
        // not a valid URL makes the URL constructor throw MalformedURLException, which execute
        // declares.
        URL address = new URL(ServiceDirectory.Instance.getServiceUrl("Messaging"));
        UserSession session = AuthManager.getInstance().getCurrentSession();
        String accountName = session.getAccountName();
        MessagingClient client = new MessagingClient(address, CrashReportSettings.getInstance(), accountName, session.getAuthToken());
        try {
            this.messages = client.getMessages(this.messageIds);
        } catch (ServiceFaultException ex) {
            // Retry is decided per fault code by Login.isRetryableCode, the same as the other messaging
            // requests.
            handleFault(ex, Login.isRetryableCode(ex.getFault().getCode()));
        }
    }
}
