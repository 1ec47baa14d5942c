package com.renvaro.platform;

import com.renvaro.common.Action;
import com.renvaro.common.ThreadState;

/**
 * A named thread that runs its action again and again until it is told to stop repeating or is
 * closed.
 */
public class WorkerThread {

    private final Action action;
    private final Thread thread;
    private volatile boolean repeating = true;
    private volatile ThreadState state = ThreadState.Unstarted;

    public WorkerThread(Action action, String name) {
        this.action = action;
        this.thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // do-while runs the action at least once, even if setRepeating(false) came
                    // before start.
                    do {
                        WorkerThread.this.action.execute();
                    } while (repeating);
                } finally {
                    // Set even when the action throws; the exception still ends the thread.
                    state = ThreadState.Stopped;
                }
            }
        }, name);
    }

    public void startThread() {
        // Set before start, so a thread that ends quickly has its Stopped left in place rather
        // than overwritten by Running.
        state = ThreadState.Running;
        thread.start();
    }

    public boolean isRunning() {
        return thread.isAlive();
    }

    public String getThreadName() {
        return thread.getName();
    }

    public ThreadState getThreadState() {
        return state;
    }

    public void setRepeating(boolean value) {
        repeating = value;
    }

    /** Waits at most the given milliseconds for the thread to end. */
    public void waitForExit(int milliseconds) {
        try {
            // join(0) waits with no limit, so 0 means wait until the thread ends.
            thread.join(milliseconds);
        } catch (InterruptedException e) {
            // Keeps the caller's interrupt flag set for code further up.
            Thread.currentThread().interrupt();
        }
    }

    /** Stops repeating and interrupts the thread if it is still running. */
    public void close() {
        // The loop checks this only after the current run of the action returns.
        repeating = false;
        if (thread.isAlive()) {
            // The interrupt ends an action only if it blocks interruptibly or checks the flag.
            // close doesn't wait for the thread; use waitForExit for that.
            thread.interrupt();
        }
    }
}
