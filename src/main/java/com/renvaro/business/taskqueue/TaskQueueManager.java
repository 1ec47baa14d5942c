package com.renvaro.business.taskqueue;

import com.renvaro.business.auth.AuthManager;
import com.renvaro.business.tasks.TaskManager;
import com.renvaro.business.tasks.TaskRepository;
import com.renvaro.common.ListenerDispatcher;
import com.renvaro.common.ValueEvent;
import com.renvaro.logging.Logger;
import com.renvaro.services.logging.LogLevel;

import java.io.Closeable;
import java.io.IOException;

/**
 * Runs a sync of the signed-in user's tasks on its own thread, from IdentifyTasksState on, each
 * state choosing the next, and tells its listeners the result. It starts paused: a start asked
 * for while paused or while no user is signed in runs once a user is signed in and the queue is
 * unpaused, and one asked for while a sync runs follows it.
 */
public class TaskQueueManager {
    private final ListenerDispatcher<TaskQueueListener, ValueEvent<QueueResult>> listeners = new ListenerDispatcher<TaskQueueListener, ValueEvent<QueueResult>>() {
        @Override
        protected void dispatch(TaskQueueListener listener, ValueEvent<QueueResult> event) {
            listener.onQueueResult(event);
        }
    };
    private boolean paused = true;
    private boolean pending;
    private boolean stopped;
    private TaskQueueContext context;

    public void addListener(TaskQueueListener listener) {
        listeners.addListener(listener);
    }

    public void removeListener(TaskQueueListener listener) {
        listeners.removeListener(listener);
    }

    public synchronized void setPaused(boolean value) {
        paused = value;
        // Unpausing runs a start that was asked for meanwhile; start works out again whether it
        // can run.
        if (!paused && pending) {
            start();
        }
    }

    public synchronized void start() {
        // A start that can't run now is remembered rather than dropped; one that runs clears it.
        pending = paused || context != null || !AuthManager.getInstance().isLoggedIn();
        if (pending) {
            return;
        }
        // A new run clears an earlier stop, so stop only ends the sync running at the time.
        stopped = false;
        final TaskQueueContext run = new TaskQueueContext(TaskManager.Instance.getRepository(), false);
        run.setState(new IdentifyTasksState());
        // Set before the thread starts, so a start asked for in the meantime waits for this run.
        context = run;
        new Thread("TaskQueue") {
            @Override
            public void run() {
                try {
                    // The stop flag is read between states only; a state at work finishes unless
                    // closing it releases it.
                    while (!isStopped() && run.getState().process(run)) {
                        Logger.log(LogLevel.Trace, "TaskQueue: next state " + run.getState().getClass().getSimpleName());
                    }
                } catch (RuntimeException e) {
                    // Only runtime exceptions are caught; a run that ends here has no result
                    // unless a state already finished it.
                    Logger.log(LogLevel.Error, e, "TaskQueue: the sync stopped");
                } finally {
                    synchronized (TaskQueueManager.this) {
                        // Cleared under the lock, so a start that waited can begin now; a stop
                        // since then ends that chain.
                        context = null;
                        if (pending && !paused && !stopped) {
                            TaskQueueManager.this.start();
                        }
                    }
                }
                // Listeners are told outside the lock, maybe after the next run has begun; a run
                // stopped before an end state tells no one.
                if (run.getResult() != null) {
                    listeners.dispatch(new ValueEvent<>(TaskQueueManager.this, run.getResult()));
                }
            }
        }.start();
    }

    /**
     * Ends the sync that runs, releasing a state that waits for the connection.
     */
    public synchronized void stop() {
        stopped = true;
        pending = false;
        if (context != null && context.getState() instanceof Closeable) {
            try {
                ((Closeable) context.getState()).close();
            } catch (IOException e) {
                Logger.log(LogLevel.Warning, e, "TaskQueue: a state could not be closed");
            }
        }
    }

    private synchronized boolean isStopped() {
        return stopped;
    }

    /**
     * The task store that the queue fills.
     */
    public TaskRepository getStatus() {
        return TaskManager.Instance.getRepository();
    }
}
