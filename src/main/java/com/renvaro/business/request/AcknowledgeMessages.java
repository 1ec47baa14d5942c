/*
 * Acknowledges a list of message identifiers with the Messaging service. Each time execute runs,
 * it resolves the service URL and builds a MessagingClient from the current session's account name
 * and auth token. A service fault goes to handleFault, marked retryable or not by
 * Login.isRetryableCode on the fault code.
 */
package com.renvaro.business.request;

import com.renvaro.android.app.AndroidContext;
import com.renvaro.business.R;
import com.renvaro.business.RequestedServiceNotAvailableException;
import com.renvaro.business.ServiceDirectory;
import com.renvaro.business.auth.AuthManager;
import com.renvaro.business.auth.Login;
import com.renvaro.business.auth.UserSession;
import com.renvaro.exceptions.ServiceUnavailableException;

import java.net.URL;
import java.util.List;
import java.util.UUID;

public class AcknowledgeMessages extends ServiceRequest
{
    /**
     * The caller's list is kept by reference, so the ids sent are whatever the list holds when
     * execute runs.
     */
    private List<UUID> messageIds;

    public AcknowledgeMessages(List<UUID> messageIds)
    {
        // Passes the localized description, the Request type and 40 to the ServiceRequest base,
        // where 40 is interpreted.
        super(AndroidContext.getContext().getString(R.string.business_acknowledge_messages), RequestType.Request, 40);
        this.messageIds = messageIds;
    }

    @Override
    protected void execute()
            throws RequestedServiceNotAvailableException, ServiceUnavailableException, java.net.MalformedURLException
    {
        URL url = new URL(ServiceDirectory.Instance.getServiceUrl("Messaging"));

        UserSession session = AuthManager.getInstance().getCurrentSession();
        String userName = session.getAccountName();
        String password = session.getAuthToken();

        com.renvaro.services.messaging.MessagingClient service = new com.renvaro.services.messaging.MessagingClient(url, com.renvaro.business.settings.crash.CrashReportSettings.getInstance(), userName, password);
        try
        {
            service.acknowledgeMessages(messageIds);
        }
        catch (com.renvaro.services.ServiceFaultException ex)
        {
            // Other exceptions, such as MalformedURLException from a bad Messaging URL, are not
            // caught here and leave execute.
            handleFault(ex, Login.isRetryableCode(ex.getFault().getCode()));
        }
    }
}
