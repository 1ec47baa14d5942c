/*
 * Sends a list of reference data items to the Reference Data service's requestUpdate call and
 * keeps the single ReferenceDataItem it returns. execute throws AuthenticationException when there
 * is no current session. Otherwise it builds a ReferenceDataClient from the session's account name
 * and auth token. Service faults go to handleFault as not retryable, and getResult gives whatever
 * result was stored, or null if none.
 */
package com.renvaro.business.request;

import com.renvaro.android.app.AndroidContext;
import com.renvaro.business.AuthenticationException;
import com.renvaro.business.R;
import com.renvaro.business.RequestedServiceNotAvailableException;
import com.renvaro.business.ServiceDirectory;
import com.renvaro.business.auth.AuthManager;
import com.renvaro.business.auth.UserSession;
import com.renvaro.business.settings.crash.CrashReportSettings;
import com.renvaro.exceptions.ServiceUnavailableException;
import com.renvaro.services.ServiceFaultException;
import com.renvaro.services.referencedata.ReferenceDataClient;
import com.renvaro.services.referencedata.ReferenceDataItem;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

public class RequestReferenceDataUpdate extends ServiceRequest {
    /**
     * Items sent to the service as given. The reply is one item, not a list, unlike in
     * RequestReferenceDataUpdates.
     */
    private List<ReferenceDataItem> updates;
    private ReferenceDataItem result;

    public RequestReferenceDataUpdate(List<ReferenceDataItem> updates) {
        super(AndroidContext.getContext().getString(R.string.business_requesting_reference_updates), RequestType.Request, 40);
        setRequiresAuth(true);
        this.updates = updates;
    }

    @Override
    protected void execute() throws AuthenticationException, RequestedServiceNotAvailableException, ServiceUnavailableException, MalformedURLException {
        ReferenceDataClient service;
        try {
            String address = ServiceDirectory.Instance.getServiceUrl("Reference Data");
            UserSession session = AuthManager.getInstance().getCurrentSession();
            // A missing session is reported as an authentication failure before any network call.
            if (session == null) {
                throw new AuthenticationException();
            }
            service = new ReferenceDataClient(new URL(address), CrashReportSettings.getInstance(), session.getAccountName(), session.getAuthToken());
            // The client is used for this one call and not kept.
            this.result = service.requestUpdate(this.updates);
        } catch (ServiceFaultException ex) {
            handleFault(ex, false);
        }
    }

    public ReferenceDataItem getResult() {
        return this.result;
    }
}
