package com.renvaro.testing;

import android.os.Looper;

import com.renvaro.business.ServiceDirectory;
import com.renvaro.business.auth.AuthManager;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import standin.StandInServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the stand-in server (stubs/server) in the test, on a free loopback port with the example
 * data, and points the app's configuration-service setting at it.
 */
public final class StandIn {

    private final StandInServer server;

    private StandIn(StandInServer server) {
        this.server = server;
    }

    public static StandIn start() throws IOException {
        // Port 0 lets the system pick a free port, so tests never need a fixed one. The data path
        // is resolved against the working directory.
        StandInServer server = StandInServer.start(0, new File("stubs/server/data"));
        ServiceDirectory.Instance.getSettings().setConfigurationServiceUrl("http://127.0.0.1:" + server.getPort() + "/configuration");
        return new StandIn(server);
    }

    /**
     * Changes the server's state (see StandInServer.admin): for example
     * {@code admin("queueMessage", "user", "alice", "subject", "Hi", "content", "<p>Hi</p>")}.
     */
    public Object admin(String operation, Object... namesAndValues) {
        Map<String, Object> args = new LinkedHashMap<>();
        // Names and values alternate. An odd count throws ArrayIndexOutOfBoundsException at the
        // last name, and a name that is not a String throws ClassCastException.
        for (int i = 0; i < namesAndValues.length; i += 2) {
            args.put((String) namesAndValues[i], namesAndValues[i + 1]);
        }
        return server.admin(operation, args);
    }

    public void stop() {
        server.stop();
    }

    /**
     * Ends the test, then stops the server: the screens the test started end as Android would
     * (Screens.endAll), the user signs out, which ends the notification monitor's long poll, and
     * once no other thread runs the app's code none of the test's work can reach the next test.
     */
    public void end() {
        // Screens end before sign-out, so their listeners are already removed when the session is
        // cleared.
        Screens.endAll();
        AuthManager.getInstance().clearCurrentSession();
        // Wait, idle the main looper to run what the finishing threads posted, then wait again in
        // case that work started app code on another thread.
        SignIn.waitFor(StandIn::noOtherThreadRunsTheApp);
        shadowOf(Looper.getMainLooper()).idle();
        SignIn.waitFor(StandIn::noOtherThreadRunsTheApp);
        // The server stops last, so calls the app makes while finishing still reach it.
        stop();
    }

    private static boolean noOtherThreadRunsTheApp() {
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            if (thread.getKey() == Thread.currentThread()) {
                continue;
            }
            for (StackTraceElement frame : thread.getValue()) {
                // A thread counts as running the app while any frame is in a com.renvaro. class
                // outside com.renvaro.testing. Threads showing only JDK or Robolectric frames do
                // not count.
                if (frame.getClassName().startsWith("com.renvaro.") && !frame.getClassName().startsWith("com.renvaro.testing.")) {
                    return false;
                }
            }
        }
        return true;
    }
}
