/*
 * Downloads one block of a named resource from the Task Queue service and keeps the returned bytes
 * for the caller. The block is given by a byte offset and a length. The constructor only records
 * the arguments. execute looks up the service address, builds a client from the current session's
 * account name and auth token, and stores the download in data, which getData returns afterwards.
 * Service faults go to handleFault with retry set to false.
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
import com.renvaro.services.taskqueue.TaskQueueClient;

import java.net.MalformedURLException;
import java.net.URL;

public class DownloadTaskResourceBlock extends ServiceRequest {
    private String resourceName;
    private int length;
    private int offset;
    /**
     * Holds the downloaded bytes and stays null until execute stores a block.
     */
    private byte[] data;

    public byte[] getData() {
        return data;
    }

    public DownloadTaskResourceBlock(String name, int offset, int length) {
        // The description given to the base class is read from a string resource, and the request
        // is typed as a download.
        super(AndroidContext.getContext().getString(R.string.business_downloading_task_resource), RequestType.Download, 80);
        this.resourceName = name;
        this.offset = offset;
        this.length = length;
    }

    @Override
    protected void execute() throws RequestedServiceNotAvailableException, ServiceUnavailableException, MalformedURLException {
        TaskQueueClient service;
        String taskQueueUrl = ServiceDirectory.Instance.getServiceUrl("Task Queue");
        UserSession session = AuthManager.getInstance().getCurrentSession();
        service = new TaskQueueClient(new URL(taskQueueUrl), CrashReportSettings.getInstance(), session.getAccountName(), session.getAuthToken());
        try {
            data = service.downloadResource(resourceName, offset, length);
        } catch (ServiceFaultException ex) {
            // Faults from this download are never marked retryable, whatever their code.
            handleFault(ex, false);
        }
    }
}
