package com.renvaro.business;

import com.renvaro.common.ListenerDispatcher;
import com.renvaro.common.StringUtils;
import com.renvaro.android.app.AndroidContext;
import com.renvaro.business.auth.AuthManager;
import com.renvaro.business.auth.UserSession;
import com.renvaro.core.FileLocator;
import com.renvaro.logging.Logger;
import com.renvaro.services.logging.LogLevel;

import java.io.Closeable;
import java.io.File;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 Monitors the server for notifications.
 */
public class NotificationMonitor implements Closeable
{
    /**
     * Shared by every instance because the field is static, so a listener added through one
     * monitor hears task events raised by any monitor.
     */
    private static ListenerDispatcher<TaskListener, ErrorEvent> taskListeners = new ListenerDispatcher<TaskListener, ErrorEvent>() {
        @Override
        protected void dispatch(TaskListener listener, ErrorEvent event) {
            listener.onTask(event);
        }
    };

    /**
     * Guards add and remove only; dispatch in waitForNotification runs without taking this lock.
     */
    private static Object taskListenersLock = new Object();

    public void addTaskListener(TaskListener value)
    {
        synchronized (taskListenersLock)
        {
            taskListeners.addListener(value);
        }
    }

    /**
     Removes a task listener.

     @param value Listener to remove.
     */
    public void removeTaskListener(TaskListener value)
    {
        synchronized (taskListenersLock)
        {
            taskListeners.removeListener(value);
        }
    }

    /**
     * Static like taskListeners: listeners are shared across all monitors and notified after every
     * wait attempt, whatever its outcome.
     */
    private static ListenerDispatcher<EventListener, SuccessEvent> eventListeners = new ListenerDispatcher<EventListener, SuccessEvent>() {
        @Override
        protected void dispatch(EventListener listener, SuccessEvent event) {
            listener.onNotification(event);
        }
    };

    private static Object eventListenersLock = new Object();

    public void addEventListener(EventListener value)
    {
        synchronized (eventListenersLock)
        {
            eventListeners.addListener(value);
        }
    }

    /**
     Removes an event listener.

     @param value Listener to remove.
     */
    public void removeEventListener(EventListener value)
    {
        synchronized (eventListenersLock)
        {
            eventListeners.removeListener(value);
        }
    }

    private com.renvaro.platform.WorkerThread monitorThread;

    private com.renvaro.services.notification.NotificationService notificationService;

    private Exception lastException;

    private String statusMessage;

    private String responseMessage;

    /**
     * Set in the finally block of each wait, together with waitStartTime, so both bracket the
     * latest server round trip.
     */
    private org.joda.time.DateTime waitEndTime;

    private org.joda.time.DateTime waitStartTime;

    private org.joda.time.DateTime lastNotificationTime;

    private boolean receivedNotification;

    private Object stateLock = new Object();

    private boolean disposed = false;

    private boolean stopping = false;

    public com.renvaro.common.ThreadState getStatus()
    {
        return monitorThread == null ? null : monitorThread.getThreadState();
    }

    /**
     Gets the last exception thrown in the monitoring thread.
     null if no exception was thrown.
     */
    public Exception getLastException()
    {
        return lastException;
    }

    /**
     Gets whether the monitoring thread has thrown an exception.

     @return True if an exception has been thrown on the monitoring thread, false otherwise.
     */
    public boolean hasException()
    {
        return lastException != null;
    }

    /**
     Gets the message contained in the last received response from the server.
     */
    public String getResponseMessage()
    {
        return responseMessage;
    }

    /**
     Gets a value indicating whether a notification has been received or not.
     */
    public boolean hasReceivedNotification()
    {
        return receivedNotification;
    }

    /**
     * Maps a notification type to its single subscriber; addSubscriber refuses a second subscriber
     * for the same type.
     */
    private HashMap<String, ServiceEventListener> subscribers = new HashMap<String, ServiceEventListener>();

    private LifecycleController retryPolicy;

    /**
     Initializes a new instance of the NotificationMonitor class.
     */
    public NotificationMonitor()
    {
        // The cast picks the NotificationMonitor overload; without it a bare null would match both
        // this constructor and the private HashMap one.
        this((NotificationMonitor)null);
    }

    /**
     Initializes a new instance of the NotificationMonitor class.

     @param originalNotifications Notification manager which the new manager should replace.
     */
    public NotificationMonitor(NotificationMonitor originalNotifications)
    {
        // Copies the subscribers of the monitor being replaced, so a new monitor keeps the
        // existing type routing.
        this(originalNotifications == null ? null : originalNotifications.subscribers);
    }

    /**
     * Entries are copied into this instance's own map, so later additions do not change the source
     * monitor's map.
     */
    private NotificationMonitor(HashMap<String, ServiceEventListener> subscribers)
    {
        if (subscribers != null)
            this.subscribers.putAll(subscribers);

        // Work out retry policy from the config flag
        int maxNotificationMinutes = com.renvaro.business.config.AppConfiguration.getInstance().getInt("Maximum notification wait time", 10);

        // The wait ranges from 120 seconds up to the configured minutes times 60; with the default
        // of 10 the ceiling is 600 seconds.
        retryPolicy = new AdaptiveWaitTime(120, maxNotificationMinutes * 60);

        queueNames = new HashSet<String>();
        queueHandlers = new HashMap<String, QueueHandler>();

        // Loads one queue name per file in the queue directory, keeping the part of the file name
        // before the first dot, so "jobs.txt" becomes "jobs".
        synchronized (queueNames)
        {
            if (FileLocator.getNotificationQueueDirectory().exists())
            {
                for (File f : FileLocator.getNotificationQueueDirectory().listFiles())
                {
                    queueNames.add(StringUtils.substringBefore(f.getName(), "."));
                }
            }

        }
    }

    /**
     Starts receiving notifications from the server.

     @param serviceUrl URL of Notification Service.
     @throws java.net.MalformedURLException if the service URL is not valid.
     */
    public void startMonitoring(String serviceUrl)
            throws  java.net.MalformedURLException {
        // Starting is ignored while a thread already exists; stopMonitoring must clear
        // monitorThread before monitoring can start again.
        synchronized (stateLock) {
            if (monitorThread == null) {
                UserSession session = AuthManager.getInstance().getCurrentSession();

                notificationService = new com.renvaro.services.notification.NotificationService(new URL(serviceUrl), com.renvaro.business.settings.crash.CrashReportSettings.getClientId(), session.getAccountName(), session.getAuthToken());

                // Resets the results of any earlier run so the getters reflect only this session.
                receivedNotification = false;
                statusMessage = "";
                lastNotificationTime = null;
                lastException = null;

                monitorThread = new com.renvaro.platform.WorkerThread(new com.renvaro.common.Action() {
                    @Override
                    public void execute() {
                        waitForNotification();
                    }
                }, "Notification Monitoring Thread");

                monitorThread.startThread();
            }
        }
    }

    /**
     Stops receiving notifications from the server.
     */
    public void stop()
    {
        stopMonitoring(false);
    }

    /**
     Stops receiving notifications from the server.
     @param immediate If true, the stop occurs immediately, otherwise the appropriate arrangements are made to stop in a timely manner.
     */
    public void stopMonitoring(boolean immediate)
    {
        Logger.log(LogLevel.Trace, "NotificationMonitor::StopMonitoring");

        synchronized (stateLock)
        {
            if (monitorThread != null)
            {
                // Read by the wait thread so that failures caused by this stop are not recorded as
                // disruptions or exceptions.
                stopping = true;

                if (monitorThread.isRunning())
                {
                    try
                    {
                        if (immediate)
                        {
                            notificationService.abortWait();
                        }
                        else
                        {
                            // Tell the server to cancel waiting
                            Logger.log(LogLevel.Trace, "Cancel waiting for notifications...");
                            notificationService.cancelWait();
                        }
                    }
                    catch (Exception ex)
                    {
                        // With an immediate stop a failed abort is swallowed; with a gentle stop
                        // the fallback is a hard abort.
                        if (!immediate)
                        {
                            //Failed to tell the server to cancel waiting so abort the wait straight away.
                            Logger.log(LogLevel.Error, String.format("%s occurred cancelling wait for notifications", ex.getMessage()));
                            notificationService.abortWait();
                        }
                    }
                }

                Logger.log(LogLevel.Trace, "About to kill '" + monitorThread.getThreadName() + "'");
                // Waits at most 10000 ms. A wait that had not reached the server missed the
                // cancel, so it is then aborted before the thread and the service are dropped.
                monitorThread.waitForExit(10000);
                if (monitorThread.isRunning())
                {
                    notificationService.abortWait();
                    monitorThread.waitForExit(10000);
                }
                monitorThread.close();
                monitorThread = null;
                notificationService = null;

                stopping = false;

                Logger.log(LogLevel.Trace, "Finished notification abort");
            }
        }

        Logger.log(LogLevel.Trace, "NotificationMonitor::StopMonitoring");
    }

    /**
     Adds a subscriber which will listen for a particular type of notification received from the server.

     @param subscriber Notification subscriber.
     @param notificationType Type of notification for which the subscriber wishes to be notified.
     */
    public void addSubscriber(ServiceEventListener subscriber, String notificationType)
    {
        com.renvaro.common.ArgumentValidator.checkNotNull(subscriber, "subscriber");
        com.renvaro.common.ArgumentValidator.checkNotNull(notificationType, "notificationType");

        if (subscribers.containsKey(notificationType))
            throw new IllegalArgumentException(String.format("A subscriber for notifications of type '%s' has already been added", notificationType));

        subscribers.put(notificationType, subscriber);
    }

    public boolean hasSubscriber(String notificationType)
    {
        return subscribers.containsKey(notificationType);
    }

    /**
     * Runs on the worker thread once per repeat. Each wait result adjusts the retry policy and the
     * connection state, and event listeners are notified after every attempt.
     */
    private void waitForNotification()
    {
        // The retry policy sets the long-poll length in seconds and changes it through
        // recordSuccess() and recordFailure() after each result.
        int numSeconds = retryPolicy.getWaitTime();
        long startedAt = System.currentTimeMillis();

        // Start and finish times of the wait. Used to determine how long the system took to communicate with the server.
        Logger.log(LogLevel.Trace, String.format("Waiting for notifications for %s seconds", numSeconds));

        waitStartTime = org.joda.time.DateTime.now();

        try
        {
            // Wait for a notification
            com.renvaro.services.notification.NotificationResponse response;

            if (taskListeners.hasListeners())
                taskListeners.dispatch(new ErrorEvent(this));

            Logger.log(LogLevel.Trace, "Request thread: launching on thread " + Thread.currentThread().getName());
            response = notificationService.waitForNotification(numSeconds);

            if (response.getStatus().equals(com.renvaro.services.notification.NotificationStatus.ItemPending))
            {
                // Pending - process the notification
                String notificationType = response.getNotification().getType();
                statusMessage = notificationType + " " + AndroidContext.getContext().getString(R.string.business_notification);
                lastNotificationTime = org.joda.time.DateTime.now();

                Logger.log(LogLevel.Trace, "Received notification of type " + notificationType);
                // A subscribed type goes to its subscriber. "Test" notifications with no
                // subscriber are acknowledged here. Other unsubscribed types are only logged. All
                // three cases are still queued below.
                if (subscribers.containsKey(notificationType))
                {
                    subscribers.get(notificationType).onServiceEvent(response.getNotification());
                }
                else if (notificationType.equals("Test"))
                {
                    notificationService.acknowledge(response.getNotification().getId());
                }
                else
                {
                    Logger.log(LogLevel.Warning, String.format("No subscriber exists for notification of type '%s'", notificationType));
                }

                dispatchNotification(notificationType);

                receivedNotification = true;
            }
            else if (response.getStatus().equals(com.renvaro.services.notification.NotificationStatus.NoItem))
            {
                // No pending notification - customise the retry policy
                Logger.log(LogLevel.Trace, "No pending notifications");
                statusMessage = AndroidContext.getContext().getString(R.string.business_no_notification_pending);

                // An empty wait means the connection held for the whole poll, so the policy
                // records a success.
                retryPolicy.recordSuccess();
                lastNotificationTime = org.joda.time.DateTime.now();

                receivedNotification = true;
            }
            else if (response.getStatus().equals(com.renvaro.services.notification.NotificationStatus.CancelledWait))
            {
                // Cancelled
                Logger.log(LogLevel.Trace, "Cancelled waiting for notifications");
                // The server confirmed the cancel, so the thread stops repeating after this pass.
                monitorThread.setRepeating(false);
                statusMessage = AndroidContext.getContext().getString(R.string.business_wait_cancelled);
            }

            // Reached only when no exception was thrown, including a status that matches none of
            // the three branches.
            ConnectionManager.getInstance().setConnected();
            responseMessage = AndroidContext.getContext().getString(R.string.business_response_received);
        }
        catch (java.net.SocketTimeoutException ex)
        {
            // When offline, a timeout is final: it is recorded and monitoring ends instead of
            // retrying.
            if (ConnectionManager.getInstance().getState().equals(ConnectionState.Offline))
            {
                // Offline: record the timeout and stop the monitoring thread
                Logger.log(LogLevel.Error, ex, "Timeout exception occurred waiting for notifications");
                lastException = ex;
                monitorThread.setRepeating(false);
            }
            else
            {
                if (stopping == false)
                {
                    // Timed out - an early timeout means the connection was disrupted
                    if (System.currentTimeMillis() - startedAt < (long) (numSeconds * 1000.0 * 0.5))
                    {
                        Logger.log(LogLevel.Trace, "Timed out early so setting state to disrupted");
                        ConnectionManager.getInstance().setDisrupted();
                    }

                    Logger.log(LogLevel.Trace, "Timed out waiting for notifications");
                    // Any timeout that did not come from stopping is a failure for the retry policy.
                    retryPolicy.recordFailure();
                }
            }

            responseMessage = AndroidContext.getContext().getString(R.string.business_timeout);
        }
        catch (Exception ex)
        {
            if (stopping == false)
            {
                Logger.log(LogLevel.Trace, "Got exception in notf mgr wait, so setting state to disrupted");
                ConnectionManager.getInstance().setDisrupted();

                // A problem occurred - add to monitor and log
                Logger.log(LogLevel.Error, ex, "Exception occurred waiting for notifications");
                lastException = ex;

                responseMessage = ex.getMessage();
            }
            // Any other failure ends repeating even during a stop, which lets stopMonitoring's
            // waitForExit return.
            monitorThread.setRepeating(false);
        }
        finally
        {
            waitEndTime = org.joda.time.DateTime.now();

            if (eventListeners.hasListeners())
                eventListeners.dispatch(new SuccessEvent(this));
        }
    }

    protected void dispose(boolean disposing)
    {
        // Runs the shutdown once only; later calls to close do nothing.
        if (disposed == false)
        {
            if (disposing)
            {
                // get rid of managed resources
                stopMonitoring(true);
            }

            disposed = true;
        }
    }

    @Override
    public void close()
    {
        dispose(true);
    }

    private Set<String> queueNames;
    private Map<String, QueueHandler> queueHandlers;

    /**
     * Queues with a registered handler get the type directly. Others have it appended to their
     * text file as "type;". An I/O error skips that queue only.
     */
    private void dispatchNotification(String type)
    {
        synchronized (queueNames) {
            for (String queue : queueNames) {
                QueueHandler handler = queueHandlers.get(queue);
                if (handler != null)
                    handler.accept(type);
                else {
                    try
                    {
                        Logger.log(LogLevel.Information, "Adding notification " + type + " to queue " + queue);
                        File queueFile = new File(FileLocator.getNotificationQueueDirectory(), queue + ".txt");
                        String fileData = com.renvaro.common.FileUtils.readText(queueFile);
                        // Appending text means a notification is added to a queue once per
                        // delivery, with no check for duplicates.
                        fileData += type + ";";
                        com.renvaro.common.FileUtils.writeText(queueFile, fileData);
                    }
                    catch (java.io.IOException ex) {
                        Logger.log(LogLevel.Error, ex, "Error adding notification " + type + " to queue " + queue);
                    }
                }
            }
        }
    }

    public interface QueueHandler
    {
        void accept(String notificationType);
    }

    public interface TaskListener
    {
        void onTask(ErrorEvent event);
    }
    public interface EventListener
    {
        void onNotification(SuccessEvent event);
    }
}
