package com.renvaro.business.request;

import com.renvaro.business.AuthenticationException;
import com.renvaro.business.auth.AuthManager;
import com.renvaro.logging.Logger;
import com.renvaro.services.logging.LogLevel;

/**
 * Runs service requests on the caller's thread and records their outcome on the request. A
 * request whose fault may be retried is tried again, up to MAX_ATTEMPTS times in all.
 */
public final class RequestManager {

    public static final RequestManager Instance = new RequestManager();

    private static final int MAX_ATTEMPTS = 3;
    private static final long RETRY_DELAY_MS = 1000;

    private RequestManager() {
    }

    /**
     * Runs the request and returns when it has succeeded, failed or been cancelled; the outcome
     * is read from the request (isSuccessful, isCancelled, getError).
     */
    public void execute(ServiceRequest request) {
        // A closed or cancelled request is left as it is: not run, not logged, and its outcome
        // unchanged.
        if (request.isClosed() || request.isCancelled()) {
            return;
        }

        // A request that needs a signed-in user fails without one
        if (request.requiresAuth() && !AuthManager.getInstance().isLoggedIn()) {
            Logger.log(LogLevel.Warning, "No signed-in user for " + request);
            request.fail(new AuthenticationException());
            return;
        }

        // Another attempt follows only when run reports a retryable fault. The waits grow with the
        // attempt, first 1 s and then 2 s, with at most 3 runs in all.
        for (int attempt = 1; ; attempt++) {
            Logger.log(LogLevel.Trace, "Running " + request);
            if (!request.run() || attempt == MAX_ATTEMPTS) {
                break;
            }
            Logger.log(LogLevel.Warning, request.getError(), "Retrying " + request);
            try {
                Thread.sleep(RETRY_DELAY_MS * attempt);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and stops retrying; the last attempt's outcome
                // stands.
                Thread.currentThread().interrupt();
                break;
            }
        }

        if (request.isCancelled()) {
            Logger.log(LogLevel.Information, "Cancelled " + request);
        } else if (!request.isSuccessful()) {
            Logger.log(LogLevel.Error, request.getError(), "Failed " + request);
        }
    }
}
