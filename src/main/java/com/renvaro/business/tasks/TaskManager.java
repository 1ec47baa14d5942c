package com.renvaro.business.tasks;

import com.renvaro.business.auth.AuthManager;
import com.renvaro.business.auth.UserSession;

import java.util.Collection;

/**
 * The tasks of the signed-in user kept on the device, and what is sent about them: tasks are
 * started from forms and completed, requests are sent from forms, and events are logged.
 */
public class TaskManager {

    public static final TaskManager Instance = new TaskManager();

    private TaskRepository repository;

    private TaskManager() {
    }

    /**
     * The store of the signed-in user's tasks.
     */
    public synchronized TaskRepository getRepository() {
        UserSession session = AuthManager.getInstance().getCurrentSession();
        if (session == null) {
            throw new IllegalStateException("No user is signed in");
        }
        if (repository == null || !repository.getUserName().equals(session.getAccountName())) {
            repository = new TaskRepository(session.getAccountName());
        }
        return repository;
    }

    public Collection<Task> getTasks() {
        return getRepository().getTasks();
    }
}
