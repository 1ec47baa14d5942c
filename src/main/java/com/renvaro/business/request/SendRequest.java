/*
 * Sends a task request message and keeps the ResponseData the service returns. Normally execute
 * sends it to the Task Queue service, using the current session's account name and token. While
 * the user is registering and not yet authenticated, it goes instead to the Registration service,
 * whose address is looked up through the configuration service. Only one of the two clients is
 * created per call, and whichever is not null decides which sendRequest runs. Faults go to
 * handleFault as not retryable.
 */
package com.renvaro.business.request;

import com.renvaro.android.app.AndroidContext;
import com.renvaro.business.R;
import com.renvaro.business.RequestedServiceNotAvailableException;
import com.renvaro.business.ServiceDirectory;
import com.renvaro.business.auth.AuthManager;
import com.renvaro.business.auth.UserSession;
import com.renvaro.business.settings.crash.CrashReportSettings;
import com.renvaro.exceptions.ServiceUnavailableException;
import com.renvaro.services.ServiceFaultException;
import com.renvaro.services.configuration.ConfigurationClient;
import com.renvaro.services.registration.RegistrationClient;
import com.renvaro.services.taskqueue.ResponseData;
import com.renvaro.services.taskqueue.TaskMessage;
import com.renvaro.services.taskqueue.TaskQueueClient;

import java.net.MalformedURLException;
import java.net.URL;

public class SendRequest extends ServiceRequest {
    /**
     * The message to send, also used for the display text in the constructor.
     */
    private TaskMessage request;
    /**
     * Reply from whichever service handled the request, null until one is stored.
     */
    private ResponseData response;

    public ResponseData getResponse() {
        return response;
    }

    public SendRequest(TaskMessage request) {
        super(AndroidContext.getContext().getString(R.string.business_sending_request, request.getDisplayName()), RequestType.Request, 90);
        setRequiresAuth(true);
        this.request = request;
    }

    @Override
    protected void execute() throws RequestedServiceNotAvailableException, ServiceUnavailableException, MalformedURLException {
        TaskQueueClient tqClient = null;
        RegistrationClient rClient = null;
        // The session is used only on the Task Queue path.
        UserSession session = AuthManager.getInstance().getCurrentSession();
        AuthManager authManager = AuthManager.getInstance();
        // While registering without authentication the request goes to the registration service
        if (authManager.isAuthenticated() || !authManager.isRegistering()) {
            // For example, authenticated and registering goes to the Task Queue, and so does not
            // authenticated and not registering. Only not authenticated while registering reaches
            // createRegistrationClient.
            URL address = new URL(ServiceDirectory.Instance.getServiceUrl("Task Queue"));
            tqClient = new TaskQueueClient(address, CrashReportSettings.getInstance(), session.getAccountName(), session.getAuthToken());
        } else {
            rClient = createRegistrationClient();
        }
        try {
            if (tqClient != null) {
                this.response = tqClient.sendRequest(this.request);
            } else {
                this.response = rClient.sendRequest(this.request);
            }
        } catch (ServiceFaultException ex) {
            handleFault(ex, false);
        }
    }

    /**
     * Builds the registration client in two steps. The configuration service URL from the
     * directory's settings gives a ConfigurationClient, and that client's
     * getServiceUrl("Registration") gives the registration address. Neither client is given
     * account credentials.
     */
    private RegistrationClient createRegistrationClient() throws MalformedURLException {
        URL url = ServiceDirectory.Instance.getSettings().getConfigurationServiceUrl();
        ConfigurationClient configurationClient = new ConfigurationClient(url, false);
        return new RegistrationClient(new URL(configurationClient.getServiceUrl("Registration")), false);
    }
}
