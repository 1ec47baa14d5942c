package com.renvaro.business.request;

import android.accounts.OperationCanceledException;

import com.renvaro.android.app.AndroidContext;
import com.renvaro.business.R;
import com.renvaro.business.RequestedServiceNotAvailableException;
import com.renvaro.business.ServiceDirectory;
import com.renvaro.business.auth.AuthManager;
import com.renvaro.business.auth.Login;
import com.renvaro.business.auth.UserSession;
import com.renvaro.logging.Logger;
import com.renvaro.exceptions.ServiceUnavailableException;
import com.renvaro.services.logging.LogLevel;

import java.net.URL;

/**
 A request to send a task event to the server.
 */
public class SendTaskEvent extends ServiceRequest
{
    private com.renvaro.services.taskqueue.TaskEvent event;

    private int sentPercent = 0;

    @Override
    public String getDescription()
    {
        return AndroidContext.getContext().getString(R.string.business_sending_event, sentPercent + "%");
    }

    /**
     Appends data to the event being sent.

     @param value Data to append
     @param offset Offset in value at which to start.
     @param length Number of bytes to append.
     */
    public void appendData(byte[] value, int offset, int length)
    {
        // The data buffer is reused while chunk lengths match and reallocated when the length
        // changes, so it always holds exactly one chunk.
        if (event.getData() == null || event.getData().length != length)
            event.setData(new byte[length]);

        // The progress shown is where this chunk ends, so the last chunk shows 100.
        sentPercent = (int)((double)(offset + length) * 100 / (double)value.length);
        System.arraycopy(value, offset, event.getData(), 0, length);
        event.setDataOffset(offset);
    }

    /**
     * Initializes a new instance of the SendTaskEvent class.
     *
     * @param task  Task to which the data applies.
     * @param type Type of event being sent.
     */
    public SendTaskEvent(com.renvaro.business.tasks.TaskEventData task, String type)
    {
        // The empty description is never shown because getDescription is overridden to report
        // progress.
        super("", RequestType.Upload, 80);

        // Marks this upload to be retried later, so a failed event is not lost.
        setRetryAfter(true);

        this.event = new com.renvaro.services.taskqueue.TaskEvent();

        this.event.setTaskId(task.getTaskId());
        this.event.setId(task.getEventId());
        this.event.setSequenceNumber(task.getSequenceNumber());
        this.event.setRetryCount(task.getRetryCount());
        this.event.setCreatedAt(task.getCreatedAt());
        this.event.setDescription(task.getDescription());
        this.event.setTaskReference(task.getTaskReference());
        this.event.setEventTime(task.getEventTime());
        this.event.setEventType(type);
        this.event.setUserName(task.getUserName());
        this.event.setScheduled(task.isScheduled());
    }

    @Override
    protected void execute()
            throws OperationCanceledException, RequestedServiceNotAvailableException, ServiceUnavailableException, java.io.IOException
    {
        // Connect to central messaging and send the event
        URL serviceUrl = new URL(ServiceDirectory.Instance.getServiceUrl("Task Queue"));

        UserSession session = AuthManager.getInstance().getCurrentSession();
        String password;
        com.renvaro.services.taskqueue.TaskQueueClient service;

        // The event is sent with the credentials of the user who created it. It falls back to the
        // current session only if no stored password exists for that user.
        if (session.getAccountName().equals(event.getUserName()))
        {
            service = new com.renvaro.services.taskqueue.TaskQueueClient(serviceUrl, com.renvaro.business.settings.crash.CrashReportSettings.getInstance(), session.getAccountName(), session.getAuthToken());
        }
        else if ((password = AuthManager.getInstance().getPassword(event.getUserName())) != null)
        {
            service = new com.renvaro.services.taskqueue.TaskQueueClient(serviceUrl, com.renvaro.business.settings.crash.CrashReportSettings.getInstance(), event.getUserName(), password);
        }
        else
        {
            Logger.log(LogLevel.Information, "Event has no user, sending with the current user: " + session.getAccountName());
            service = new com.renvaro.services.taskqueue.TaskQueueClient(serviceUrl, com.renvaro.business.settings.crash.CrashReportSettings.getInstance(), session.getAccountName(), session.getAuthToken());
        }

        try
        {
            service.sendEvent(event);
        }
        catch (com.renvaro.services.ServiceFaultException ex)
        {
            // Events for unknown tasks are logged and ignored
            if (ex.getFault().getCode() == 58000)
            {
                Logger.log(LogLevel.Warning, "Failed to send event for unknown task; error has been ignored");
            }
            else
            {
                Logger.log(ex, "Failed to send event " + describeEvent());

                handleFault(ex, Login.isRetryableCode(ex.getFault().getCode()));
            }
        }
    }

    // Returns a string describing the event to be sent for supportability purposes
    private String describeEvent()
    {
        int dataLength = event.getData() == null ? 0 : event.getData().length;
        if (event.isScheduled())
        {
            return String.format(
                    "%1$s event (Id = %2$s) for scheduled task %3$s. Data offset/length: %4$d/%5$d",
                    event.getEventType(),
                    event.getId(),
                    event.getTaskId(),
                    event.getDataOffset(),
                    dataLength);
        }

        return String.format(
                "%1$s event (Id = %2$s) for unscheduled task %3$s. Data offset/length: %4$d/%5$d",
                event.getEventType(),
                event.getId(),
                event.getTaskId(),
                event.getDataOffset(),
                dataLength);
    }
}
