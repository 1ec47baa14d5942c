/*
 * Downloads one page of reference data of a given update type from the Reference Data service as
 * raw bytes. Callers set version and count through the setters before the request runs, and
 * execute reads them when it calls requestPage. If the service answers with fault code 50012, the
 * page is requested again through requestPageForUpdates. That second call uses the fallback list
 * given at construction, with the same version and count. Any other fault, and any fault from the
 * fallback call, reaches handleFault as not retryable.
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

public class RequestReferenceDataPage extends ServiceRequest {
    private String updateType;
    /**
     * Defaults to 0 until setVersion is called, and is sent with both the normal and the fallback
     * call.
     */
    private int version;
    /**
     * Page size sent to the service, also 0 unless setCount is called.
     */
    private int count;
    /**
     * Used only when the type-based page call fails with code 50012.
     */
    private List<ReferenceDataItem> fallbackUpdates;
    private byte[] result;

    public RequestReferenceDataPage(String updateType, List<ReferenceDataItem> fallbackUpdates) {
        super(AndroidContext.getContext().getString(R.string.business_requesting_reference_updates), RequestType.Request, 40);
        setRequiresAuth(true);
        this.updateType = updateType;
        this.fallbackUpdates = fallbackUpdates;
    }

    public int getVersion() {
        return this.version;
    }

    public void setVersion(int value) {
        this.version = value;
    }

    public int getCount() {
        return this.count;
    }

    public void setCount(int value) {
        this.count = value;
    }

    @Override
    protected void execute() throws AuthenticationException, RequestedServiceNotAvailableException, ServiceUnavailableException, MalformedURLException {
        try {
            ReferenceDataClient service;
            String address = ServiceDirectory.Instance.getServiceUrl("Reference Data");
            UserSession session = AuthManager.getInstance().getCurrentSession();
            if (session == null) {
                // A missing session is reported as an authentication failure before any network
                // call.
                throw new AuthenticationException();
            }
            service = new ReferenceDataClient(new URL(address), CrashReportSettings.getInstance(), session.getAccountName(), session.getAuthToken());
            try {
                // For example, after setVersion(5) and setCount(100), requestPage receives
                // updateType, 5 and 100. The fallback call would receive the fallback list with
                // the same 5 and 100.
                this.result = service.requestPage(this.updateType, this.version, this.count);
            } catch (ServiceFaultException ex) {
                // Fault 50012: retry with the fallback update list instead of the update type
                if (ex.getFault().getCode() == 50012) {
                    this.result = service.requestPageForUpdates(this.fallbackUpdates, this.version, this.count);
                } else {
                    // Rethrowing passes the fault to the outer catch, so faults other than 50012
                    // are handled the same way as faults raised by the fallback call.
                    throw ex;
                }
            }
        } catch (ServiceFaultException ex) {
            handleFault(ex, false);
        }
    }

    public byte[] getResult() {
        return this.result;
    }
}
