/*
 * Fetches one reference data item by id from the Reference Data service and keeps its bytes for
 * the caller. execute resolves the service URL, builds a ReferenceDataClient with the current
 * session's credentials, and stores the result in data, which getData returns afterwards. Service
 * faults go to handleFault as not retryable.
 */
package com.renvaro.business.request;

import com.renvaro.android.app.AndroidContext;
import com.renvaro.business.R;
import com.renvaro.business.RequestedServiceNotAvailableException;
import com.renvaro.business.ServiceDirectory;
import com.renvaro.business.auth.AuthManager;
import com.renvaro.business.auth.UserSession;
import com.renvaro.exceptions.ServiceUnavailableException;

import java.net.URL;

/**
 * A request to download a reference data item.
 */
public class DownloadReferenceData extends ServiceRequest {
    private String itemId;

    /**
     * Initializes a new instance of the DownloadReferenceData class.
     *
     * @param itemId Identifier of item to download.
     */
    public DownloadReferenceData(String itemId) {
        super(AndroidContext.getContext().getString(R.string.business_downloading_reference_data_item), RequestType.Download, 40);
        this.itemId = itemId;
    }

    /**
     * Stays null until getItem returns; a fault passed to handleFault leaves the earlier value in
     * place, which is null on a first run.
     */
    private byte[] data;

    /**
     * Gets the reference data item.
     */
    public byte[] getData() {
        return data;
    }

    @Override
    protected void execute()
            throws RequestedServiceNotAvailableException, ServiceUnavailableException, java.net.MalformedURLException {
        // Connect to host
        String serviceUrl = ServiceDirectory.Instance.getServiceUrl("Reference Data");

        UserSession session = AuthManager.getInstance().getCurrentSession();
        String userName = session.getAccountName();
        String password = session.getAuthToken();

        com.renvaro.services.referencedata.ReferenceDataClient service = new com.renvaro.services.referencedata.ReferenceDataClient(new URL(serviceUrl), com.renvaro.business.settings.crash.CrashReportSettings.getInstance(), userName, password);
        try {
            data = service.getItem(itemId);
        } catch (com.renvaro.services.ServiceFaultException ex) {
            // false marks every fault from this call as not retryable, regardless of its code,
            // unlike requests that ask Login.isRetryableCode.
            handleFault(ex, false);
        }
    }
}
