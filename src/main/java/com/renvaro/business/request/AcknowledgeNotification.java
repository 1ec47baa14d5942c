/*
 * Acknowledges one server notification with the Notification service. The notification's id is
 * captured when the request is built. execute then creates a NotificationService with the client
 * id from CrashReportSettings and the current session's credentials, and acknowledges that id.
 */
package com.renvaro.business.request;

import com.renvaro.android.app.AndroidContext;
import com.renvaro.business.R;
import com.renvaro.business.RequestedServiceNotAvailableException;
import com.renvaro.business.ServiceDirectory;
import com.renvaro.business.auth.AuthManager;
import com.renvaro.business.auth.UserSession;
import com.renvaro.exceptions.ServiceUnavailableException;
import com.renvaro.services.context.ServiceContext;

import java.net.URL;
import java.util.UUID;

/**
 A request to acknowledge receipt of a notification from the server.
 */
public class AcknowledgeNotification extends ServiceRequest
{
    private UUID notificationId;

    /**
     * Initializes a new instance of the AcknowledgeNotification class.
     *
     * @param notification Notification being acknowledged.
     */
    public AcknowledgeNotification(ServiceContext notification)
    {
        super(AndroidContext.getContext().getString(R.string.business_acknowledging_notification), RequestType.Request, 60);
        // Only the id is kept, so the ServiceContext itself is not referenced after construction.
        notificationId = notification.getId();
    }

    @Override
    protected void execute()
            throws RequestedServiceNotAvailableException, ServiceUnavailableException, java.net.MalformedURLException
    {
        URL url = new URL(ServiceDirectory.Instance.getServiceUrl("Notification"));

        // The session is read when execute runs, not at construction, so the credentials are those
        // of whoever is signed in at that moment.
        UserSession session = AuthManager.getInstance().getCurrentSession();
        String userName = session.getAccountName();
        String password = session.getAuthToken();
        
        com.renvaro.services.notification.NotificationService service = new com.renvaro.services.notification.NotificationService(url, com.renvaro.business.settings.crash.CrashReportSettings.getClientId(), userName, password);
        // No catch surrounds this call, so anything acknowledge throws leaves execute directly
        // rather than going through handleFault.
        service.acknowledge(notificationId);
    }
}
