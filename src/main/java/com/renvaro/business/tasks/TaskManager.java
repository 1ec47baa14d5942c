package com.renvaro.business.tasks;

import android.os.Handler;
import android.os.Looper;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.renvaro.android.app.AndroidContext;
import com.renvaro.business.FormCache;
import com.renvaro.business.auth.AuthManager;
import com.renvaro.business.auth.UserSession;
import com.renvaro.business.forms.exceptions.UnknownFormException;
import com.renvaro.business.request.RequestManager;
import com.renvaro.business.request.SendCompletedTask;
import com.renvaro.business.request.SendEvent;
import com.renvaro.business.request.SendRequest;
import com.renvaro.business.request.ServiceRequest;
import com.renvaro.business.tasks.exceptions.FailedToSaveTaskException;
import com.renvaro.forms.structure.FormDocument;
import com.renvaro.selfservice.tasks.FormTaskState;
import com.renvaro.services.taskqueue.MessageFormat;
import com.renvaro.services.taskqueue.TaskMessage;

import org.joda.time.DateTime;
import org.json.JSONObject;

import java.io.IOException;
import java.util.Collection;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The tasks of the signed-in user kept on the device, and what is sent about them: tasks are
 * started from forms and completed, requests are sent from forms, and events are logged.
 */
public class TaskManager {

    /**
     * One instance for the app; its repository follows whoever is signed in.
     */
    public static final TaskManager Instance = new TaskManager();

    private TaskRepository repository;
    /**
     * One thread, so requests go out one at a time in the order they were sent.
     */
    private final ExecutorService queue = Executors.newSingleThreadExecutor();

    private TaskManager() {
    }

    /**
     * The store of the signed-in user's tasks.
     */
    public synchronized TaskRepository getRepository() {
        UserSession session = AuthManager.getInstance().getCurrentSession();
        if (session == null) {
            // Throws rather than giving a store that belongs to no user.
            throw new IllegalStateException("No user is signed in");
        }
        // When the signed-in account changes, a new store for that account replaces the previous
        // one.
        if (repository == null || !repository.getUserName().equals(session.getAccountName())) {
            repository = new TaskRepository(session.getAccountName());
        }
        return repository;
    }

    public Collection<Task> getTasks() {
        return getRepository().getTasks();
    }

    /**
     * Starts a task with the form for the signed-in user, holding the initial values (or none).
     */
    public Task createTask(UUID formId, JSONObject initialData) throws UnknownFormException, IOException, FailedToSaveTaskException {
        // The form is looked up by id, but the task keeps only its name.
        return getRepository().createTask(FormCache.getInstance().getFormName(formId), initialData);
    }

    /**
     * Sends the task as completed, with the values entered as the form's data, under the task's
     * user; the task screen then lets the task go.
     */
    public void markCompleted(FormTaskState taskState) {
        Task task = taskState.getTask();
        // Copies the entered values into the task first, so that task.getData below holds them.
        taskState.saveState();
        FormDocument form;
        try {
            form = taskState.getForm();
        } catch (UnknownFormException | IOException e) {
            // Unchecked, so callers need not handle it.
            throw new IllegalStateException("The form of task " + task.getId() + " can't be read", e);
        }
        TaskMessage message = new TaskMessage(task.getFormName(), task.getId().toString(), form.getTransmissionType(),
                task.getData(), MessageFormat.Xml, DateTime.now());
        // Sent under the task's own user, who need not be the one signed in by the time the
        // request goes out.
        send(new SendCompletedTask(message, task.getInfo().getUserName()), null);
    }

    /**
     * Sends a form's request in the background and tells the callback on the UI thread when it
     * has finished; the request returned says how it went and gives the response.
     */
    public SendRequest sendRequest(String name, String transmissionType, String formData, MessageFormat format, DateTime sentAt, final RequestCallback callback) {
        // No task id: this request comes from a form, not from a task.
        SendRequest request = new SendRequest(new TaskMessage(name, null, transmissionType, formData, format, sentAt));
        send(request, new Runnable() {
            @Override
            public void run() {
                // callback must not be null.
                callback.onCompleted();
            }
        });
        return request;
    }

    /**
     * Sends an event on the task (such as "TaskDelivered") in the background, under the task's
     * user, with the task's info as its data.
     */
    public void logEvent(String type, TaskInfo info, String taskId, MessageFormat format, DateTime eventTime) {
        String data;
        try {
            // Written before queueing, so a failure here throws to the caller rather than on the
            // queue's thread.
            data = AndroidContext.getObjectMapper().writeValueAsString(info);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("The info of task " + taskId + " can't be written", e);
        }
        send(new SendEvent(new TaskMessage(type, taskId, null, data, format, eventTime), info.getUserName()), null);
    }

    /**
     * Runs the requests one after the other on the queue's thread; then runs done, if any, on
     * the UI thread.
     */
    private void send(final ServiceRequest request, final Runnable done) {
        queue.execute(new Runnable() {
            @Override
            public void run() {
                // Runs on the queue's thread; a runtime exception thrown here ends this request
                // without running done.
                RequestManager.Instance.execute(request);
                if (done != null) {
                    // Posted to the main looper, so done runs on the UI thread.
                    new Handler(Looper.getMainLooper()).post(done);
                }
            }
        });
    }
}
