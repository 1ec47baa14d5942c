/*
 * Asks the Task Queue service to identify tasks for the current account, sending the ids of tasks
 * the local repository has on hold. execute first collects the held task ids. It then calls one of
 * two service operations, depending on whether the user asked for the check, and stores the
 * returned task updates for getTaskList. With no current session the method does nothing and
 * taskList stays null. Faults are handed to handleFault as not retryable.
 */
package com.renvaro.business.request;

import com.renvaro.android.app.AndroidContext;
import com.renvaro.business.R;
import com.renvaro.business.RequestedServiceNotAvailableException;
import com.renvaro.business.ServiceDirectory;
import com.renvaro.business.auth.AuthManager;
import com.renvaro.business.auth.UserSession;
import com.renvaro.business.settings.crash.CrashReportSettings;
import com.renvaro.business.tasks.Task;
import com.renvaro.business.tasks.TaskRepository;
import com.renvaro.logging.Logger;
import com.renvaro.exceptions.ServiceUnavailableException;
import com.renvaro.services.ServiceFaultException;
import com.renvaro.services.logging.LogLevel;
import com.renvaro.services.taskqueue.MessageFormat;
import com.renvaro.services.taskqueue.TaskQueueClient;
import com.renvaro.services.tasks.TaskUpdate;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class IdentifyTasks extends ServiceRequest {
    /**
     * Repository whose tasks are scanned for held entries on each execute.
     */
    private TaskRepository taskQueue;
    /**
     * Task updates returned by the service, null until a call succeeds.
     */
    private List<TaskUpdate> taskList;
    /**
     * Chooses between identifyTasksOnRequest and identifyTasks.
     */
    private boolean userRequested;

    public List<TaskUpdate> getTaskList() {
        return taskList;
    }

    public IdentifyTasks(TaskRepository taskQueue, boolean userRequested) {
        super(AndroidContext.getContext().getString(R.string.business_identifying_tasks), RequestType.Request, 80);
        // Marks the request as needing authentication; the messaging requests do not call
        // setRequiresAuth.
        setRequiresAuth(true);
        this.taskQueue = taskQueue;
        this.userRequested = userRequested;
    }

    @Override
    protected void execute() throws RequestedServiceNotAvailableException, ServiceUnavailableException, MalformedURLException {
        TaskQueueClient service;
        URL address = new URL(ServiceDirectory.Instance.getServiceUrl("Task Queue"));
        UserSession session = AuthManager.getInstance().getCurrentSession();
        // A missing session skips the service call entirely, so getTaskList returns null
        // afterwards.
        if (session != null) {
            String accountName = session.getAccountName();
            service = new TaskQueueClient(address, CrashReportSettings.getInstance(), accountName, session.getAuthToken());
            try {
                // Starts empty, so when no task is held the service still gets called, with an
                // empty list.
                List<UUID> heldTasks = new ArrayList();
                // For example, with three local tasks of which only one is held, heldTasks ends up
                // holding that one id.
                for (Task task : this.taskQueue.getTasks()) {
                    if (task.isHeld()) {
                        Logger.log(LogLevel.Information, "IdentifyTasksCommsRequest: adding held task " + task.getId());
                        heldTasks.add(task.getId());
                    }
                }
                // Both branches send the same held ids and account name, with JSON as the message
                // format.
                if (this.userRequested) {
                    Logger.log(LogLevel.Information, "IdentifyTasksCommsRequest: is user requested");
                    this.taskList = service.identifyTasksOnRequest(heldTasks, accountName, MessageFormat.Json);
                } else {
                    Logger.log(LogLevel.Information, "IdentifyTasksCommsRequest: is not user requested");
                    this.taskList = service.identifyTasks(heldTasks, accountName, MessageFormat.Json);
                }
            } catch (ServiceFaultException ex) {
                handleFault(ex, false);
            }
        }
    }
}
