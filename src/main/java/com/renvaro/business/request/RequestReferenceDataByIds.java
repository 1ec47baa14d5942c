/*
 * Fetches reference data items of one update type from the Reference Data service for a given list
 * of keys. execute needs a current session and throws AuthenticationException when there is none.
 * Otherwise it builds a ReferenceDataClient with the session's account name and auth token and
 * stores the items from requestByKeys. getResult returns that list, or null if nothing was stored.
 * Service faults go to handleFault as not retryable.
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
import com.renvaro.services.referencedata.ReferenceDataKey;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

public class RequestReferenceDataByIds extends ServiceRequest {
    /**
     * Names the kind of reference data asked for and is passed straight to requestByKeys.
     */
    private String updateType;
    /**
     * Keys of the items wanted, sent as given.
     */
    private List<ReferenceDataKey> ids;
    private List<ReferenceDataItem> result;

    public RequestReferenceDataByIds(String updateType, List<ReferenceDataKey> ids) {
        super(AndroidContext.getContext().getString(R.string.business_requesting_reference_updates), RequestType.Request, 40);
        setRequiresAuth(true);
        this.updateType = updateType;
        this.ids = ids;
    }

    @Override
    protected void execute() throws AuthenticationException, RequestedServiceNotAvailableException, ServiceUnavailableException, MalformedURLException {
        try {
            String address = ServiceDirectory.Instance.getServiceUrl("Reference Data");
            UserSession session = AuthManager.getInstance().getCurrentSession();
            // Checked before the client is built, so a signed-out state fails as an authentication
            // error instead of failing on a null session.
            if (session == null) {
                throw new AuthenticationException();
            }
            // The client is used for this one call and not kept.
            this.result = new ReferenceDataClient(new URL(address), CrashReportSettings.getInstance(), session.getAccountName(), session.getAuthToken()).requestByKeys(this.updateType, this.ids);
        } catch (ServiceFaultException ex) {
            handleFault(ex, false);
        }
    }

    public List<ReferenceDataItem> getResult() {
        return this.result;
    }
}
