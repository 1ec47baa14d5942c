package com.renvaro.common;

/**
 * A one-shot event: await() blocks until signal() has been called.
 */
public class Waiter {

    private boolean signalled;

    public Waiter(boolean initiallySignalled) {
        this.signalled = initiallySignalled;
    }

    public synchronized void await() throws InterruptedException {
        // The loop guards against spurious wake-ups. It returns at once when already signalled.
        while (!signalled) {
            wait();
        }
    }

    public synchronized void signal() {
        // Never reset, so every later await returns at once.
        signalled = true;
        notifyAll();
    }
}
