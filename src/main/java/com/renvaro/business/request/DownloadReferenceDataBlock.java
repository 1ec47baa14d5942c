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
 * A request to download a block of a reference data item.
 */
public class DownloadReferenceDataBlock extends ServiceRequest {
    private String itemId;

    /**
     * Initializes a new instance of the DownloadReferenceDataBlock class.
     *
     * @param itemId Identifier of item to download.
     */
    public DownloadReferenceDataBlock(String itemId) {
        super(AndroidContext.getContext().getString(R.string.business_downloading_reference_data_item_block), RequestType.Download, 40);
        this.itemId = itemId;
    }

    /**
     * Gets or sets the offset of data to download.
     */
    private int offset;

    public int getOffset() {
        return offset;
    }

    public void setOffset(int value) {
        offset = value;
    }

    private byte[] data;

    /**
     * Gets the reference data block.
     */
    public byte[] getData() {
        return data;
    }

    /**
     * Gets or sets the length of data to download.
     */
    private int length;

    public int getLength() {
        return length;
    }

    public void setLength(int value) {
        length = value;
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
            // The block is fetched by item id, offset and length. If a fault occurs, data keeps
            // its previous value, which is null before the first success.
            data = service.getItemBlock(itemId, getOffset(), getLength());
        } catch (com.renvaro.services.ServiceFaultException ex) {
            handleFault(ex, false);
        }
    }
}
