package com.renvaro.testing;

import android.os.Looper;

import com.renvaro.android.app.AndroidContext;
import com.renvaro.business.LoginResult;
import com.renvaro.business.auth.AuthManager;
import com.renvaro.business.auth.Login;
import com.renvaro.business.auth.UserSession;

import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Signs a user of the stand-in in as the login screen does (Login.login, then Login.storeLogin
 * with AuthManager as the session's callback) and waits until AuthManager holds the session.
 * Start the stand-in first: {@code StandIn.start()}, then {@code SignIn.as("alice", "Field2024")}.
 */
public final class SignIn {

    private SignIn() {
    }

    public static UserSession as(String userName, String password) {
        LoginResult result = Login.login(AndroidContext.getContext(), userName, password, false);
        if (!result.isSuccessful()) {
            throw new AssertionError("Sign-in of " + userName + " failed", result.getError());
        }
        // AuthManager is passed as the session's callback, so getCurrentSession returns the
        // session only once that callback has run; the waitFor below idles the main looper until
        // it has.
        Login.storeLogin(result, AuthManager.getInstance());
        waitFor(() -> AuthManager.getInstance().getCurrentSession() != null);
        return AuthManager.getInstance().getCurrentSession();
    }

    /** Runs the main looper until the condition holds (at most 20 s). */
    public static void waitFor(BooleanSupplier condition) {
        // The deadline is wall-clock time, 20 000 ms from now. The condition is checked before any
        // idling, so one already true returns at once.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out");
            }
            // Runs what is queued on the main looper; work that other threads post there runs only
            // here, so without it the condition may never turn true.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // The pause gives background threads time to post their work before the next
                // check.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
