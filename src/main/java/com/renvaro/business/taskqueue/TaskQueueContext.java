package com.renvaro.business.taskqueue;

import com.renvaro.business.tasks.Task;
import com.renvaro.business.tasks.TaskRepository;
import com.renvaro.business.tasks.exceptions.FailedToSaveTaskException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * What one sync works on: the task store, whether the user asked for the sync, the current
 * state, the tasks delivered and not yet acknowledged, and the errors met.
 */
class TaskQueueContext {
    private final TaskRepository taskRepository;
    private final boolean userRequested;
    /**
     * Keyed by task id, so a task delivered twice is held once, at its first position, with the
     * latest copy.
     */
    private final Map<UUID, Task> delivered = new LinkedHashMap<>();
    private final List<Throwable> errors = new ArrayList<>();
    /**
     * Volatile since stop() reads it on another thread than the one running the sync.
     */
    private volatile TaskState state;
    private boolean changed;
    private QueueResult result;

    TaskQueueContext(TaskRepository taskRepository, boolean userRequested) {
        this.taskRepository = taskRepository;
        this.userRequested = userRequested;
    }

    public TaskRepository getTaskRepository() {
        return taskRepository;
    }

    public boolean isUserRequested() {
        return userRequested;
    }

    public TaskState getState() {
        return state;
    }

    public void setState(TaskState state) {
        this.state = state;
    }

    /**
     * The tasks that came down or changed and are still to be acknowledged.
     */
    public Iterable<Task> getTasks() {
        // A copy, so acknowledging or removing tasks while looping over the result does not
        // disturb the loop.
        return new ArrayList<>(delivered.values());
    }

    public void clearAcknowledged() {
        delivered.clear();
    }

    public void addTask(Task task) {
        delivered.put(task.getId(), task);
        // Any add or removal marks the sync as changed, which makes the result ask for the user to
        // be told.
        changed = true;
    }

    public void updateTask(Task task) throws FailedToSaveTaskException {
        // Saved first: if the save throws, the task is not added and changed stays as it was.
        task.save();
        addTask(task);
    }

    public void removeTask(Task task) {
        delivered.remove(task.getId());
        changed = true;
    }

    public void addError(Throwable error) {
        errors.add(error);
    }

    public List<Throwable> getErrors() {
        return errors;
    }

    void finish(QueueResult.Status status) {
        // Takes changed as it is now; a change made after finishing is not in the result.
        result = new QueueResult(status, errors, changed);
    }

    QueueResult getResult() {
        return result;
    }
}
