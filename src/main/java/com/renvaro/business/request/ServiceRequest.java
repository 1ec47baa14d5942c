package com.renvaro.business.request;

import android.accounts.OperationCanceledException;

import com.renvaro.business.AuthenticationException;
import com.renvaro.business.RequestedServiceNotAvailableException;
import com.renvaro.exceptions.ServiceUnavailableException;
import com.renvaro.services.ServiceFaultException;

import java.io.IOException;

/**
 * One piece of work against a back-end service, run by RequestManager. It carries its progress
 * text, kind and priority, and records whether it succeeded, failed (and whether the failure may
 * be retried) or was cancelled.
 */
public abstract class ServiceRequest {
    private final String description;
    private final RequestType type;
    private final int priority;
    private boolean requiresAuth;
    private boolean retryAfter;
    /**
     * Volatile, so a cancel or close from another thread is seen while the request runs.
     */
    private volatile boolean cancelled;
    private volatile boolean closed;
    private boolean successful;
    private boolean retryable;
    private Throwable error;

    /**
     * @param description Progress text shown while the request runs.
     * @param type        Kind of request.
     * @param priority    Priority, 100 being the highest.
     */
    protected ServiceRequest(String description, RequestType type, int priority) {
        this.description = description;
        this.type = type;
        this.priority = priority;
    }

    /**
     * Does the work. A service fault is passed to handleFault; any exception thrown is recorded
     * as the request's error.
     */
    protected abstract void execute()
            throws AuthenticationException, OperationCanceledException, RequestedServiceNotAvailableException, ServiceUnavailableException, IOException;

    /**
     * Records a fault from the service as the request's error.
     *
     * @param retryable Whether the request may be tried again.
     */
    protected void handleFault(ServiceFaultException ex, boolean retryable) {
        this.error = ex;
        this.retryable = retryable;
    }

    /** Marks a request that needs a signed-in user. */
    protected void setRequiresAuth(boolean value) {
        requiresAuth = value;
    }

    /** Marks a request whose failure should be kept so that it can be sent again later. */
    protected void setRetryAfter(boolean value) {
        retryAfter = value;
    }

    public String getDescription() {
        return description;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void cancel() {
        cancelled = true;
    }

    public boolean isSuccessful() {
        return successful;
    }

    public Throwable getError() {
        return error;
    }

    /**
     * Ends the request: it is not run or retried after this.
     */
    public void close() {
        closed = true;
    }

    boolean requiresAuth() {
        return requiresAuth;
    }

    boolean isClosed() {
        return closed;
    }

    @Override
    public String toString() {
        // For type Download, description "X" and priority 80, this gives: Download request 'X'
        // (priority 80).
        return String.format("%1$s request '%2$s' (priority %3$d)", type, getDescription(), priority);
    }

    /**
     * Runs execute once and records its outcome.
     *
     * @return Whether the attempt failed with a fault that may be retried.
     */
    boolean run() {
        // Cleared first, so each attempt's outcome stands alone and no earlier error carries over
        // into a retry.
        successful = false;
        retryable = false;
        error = null;
        try {
            // Only handleFault sets retryable, so an exception thrown from execute is never
            // retried.
            execute();
        } catch (OperationCanceledException ex) {
            // Cancelled stays set, so RequestManager will not run this request again.
            cancelled = true;
            error = ex;
        } catch (Exception ex) {
            error = ex;
        }
        // A fault recorded through handleFault counts as a failure even though execute returned
        // normally.
        successful = error == null && !cancelled;
        // A cancel or close during the attempt stops any retry.
        return retryable && !cancelled && !closed;
    }

    /** Records a failure found before the request ran. */
    void fail(Throwable error) {
        // Successful stays false, and the request is not run.
        this.error = error;
    }
}
