/*
 * Robolectric tests of how the app handles notifications raised through a StandIn server's admin
 * calls. The server is started and signed into before each test, and the requests it receives are
 * read back through received() and awaitReceived(). The tests cover acknowledging a notification
 * that nothing handles, uploading the log and task attachments on request, starting and stopping
 * the location service from user properties, and the monitor's retry timing while the server is
 * down and after a fresh server comes up.
 */
package com.renvaro.selfservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Intent;

import com.renvaro.business.LocationTrackerService;
import com.renvaro.business.NotificationMonitor;
import com.renvaro.business.auth.AuthManager;
import com.renvaro.common.BinaryEncoding;
import com.renvaro.common.ThreadState;
import com.renvaro.logging.Logger;
import com.renvaro.testing.SignIn;
import com.renvaro.testing.StandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The notification long poll, signed in as alice: each notification the stand-in raises reaches
 * the job of its type.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationJobsTest {
    private StandIn standIn;

    @Before
    public void setUp() throws Exception {
        standIn = StandIn.start();
        SignIn.as("alice", "Field2024");
    }

    @After
    public void tearDown() {
        standIn.end();
    }

    /**
     * Scans the server's record of the requests it received and returns the first one whose
     * operation matches and, when type is non-null, whose type matches as well; returns null when
     * none match. The casts assume each record is a string-keyed map.
     */
    @SuppressWarnings("unchecked")
    private Map<String, Object> received(String operation, String type) {
        for (Object o : (List<Object>) standIn.admin("received")) {
            Map<String, Object> r = (Map<String, Object>) o;
            if (operation.equals(r.get("operation")) && (type == null || type.equals(r.get("type")))) {
                return r;
            }
        }
        return null;
    }

    /**
     * The wait keeps no result, so the record is looked up again once one exists; the first match
     * found is returned.
     */
    private Map<String, Object> awaitReceived(String operation, String type) {
        SignIn.waitFor(() -> received(operation, type) != null);
        return received(operation, type);
    }

    @Test
    public void testNotificationWithNoSubscriberIsAcknowledged() {
        // "Test" has no job of its own, yet an acknowledgement naming the user is still sent.
        standIn.admin("notify", "user", "alice", "type", "Test");

        assertEquals("alice", awaitReceived("acknowledge", "Test").get("user"));
    }

    @Test
    public void requestLogUploadsTheLogAndTaskAttachmentsAndAcknowledges() throws Exception {
        // A random folder under Attachments keeps each run's file apart.
        File attachment = new File(Logger.getLogDirectory(), "Attachments/" + UUID.randomUUID() + "/notes.txt");
        attachment.getParentFile().mkdirs();
        Files.write(attachment.toPath(), "notes".getBytes(StandardCharsets.UTF_8));
        standIn.admin("notify", "user", "alice", "type", "RequestLog");

        Map<String, Object> log = awaitReceived("uploadLog", null);
        // The uploaded log is BinaryEncoding text; once decoded it already contains the line for
        // this notification, so the notification is logged before the upload.
        String text = new String(BinaryEncoding.decode((String) log.get("data")), StandardCharsets.UTF_8);
        assertTrue(text.contains("Received notification of type RequestLog"));
        assertEquals(attachment.getPath(), awaitReceived("uploadAttachment", null).get("path"));
        // The attachment is deleted after its upload, on another thread, which is why the test
        // waits for it.
        SignIn.waitFor(() -> !attachment.exists());
        awaitReceived("acknowledge", "RequestLog");
    }

    @Test
    public void userPropertiesTurnTheLocationServiceOnAndOff() {
        ShadowApplication app = shadowOf((Application) RuntimeEnvironment.getApplication());
        // Clearing both queues means later peeks and gets only see services started or stopped by
        // the property changes below.
        app.clearStartedServices();
        while (app.getNextStoppedService() != null) {
            // alice signs in with GPS off
        }

        standIn.admin("setProperties", "user", "alice", "properties", Collections.singletonMap("GPSEnabled", "true"));
        SignIn.waitFor(() -> app.peekNextStartedService() != null);
        Intent started = app.getNextStartedService();
        assertEquals(LocationTrackerService.class.getName(), started.getComponent().getClassName());
        // The frequency arrives as the string "60", which this test does not set.
        assertEquals("60", started.getStringExtra("GPSPollFrequency"));

        standIn.admin("setProperties", "user", "alice", "properties", Collections.singletonMap("GPSEnabled", "false"));
        Intent[] stopped = new Intent[1];
        // The one-element array holds the intent that ended the wait, because
        // getNextStoppedService takes it off the queue and a lambda cannot assign a local
        // variable.
        SignIn.waitFor(() -> (stopped[0] = app.getNextStoppedService()) != null);
        assertEquals(LocationTrackerService.class.getName(), stopped[0].getComponent().getClassName());
    }

    @Test
    public void monitorTriesLessOftenWhileTheServerIsDownAndResumesWhenItIsBack() throws Exception {
        NotificationMonitor monitor = com.renvaro.selfservice.Application.getNotificationMonitor();
        List<Long> failures = new CopyOnWriteArrayList<>();
        // Records the time of each monitor event raised while it holds an exception, which is one
        // entry per failed attempt.
        monitor.addEventListener(event -> {
            if (event.getSource() == monitor && monitor.hasException()) {
                failures.add(System.currentTimeMillis());
            }
        });
        // Waiting for Running first means every recorded failure comes from the outage and not
        // from start-up.
        SignIn.waitFor(() -> monitor.getStatus() == ThreadState.Running);
        standIn.stop();
        SignIn.waitFor(() -> failures.size() >= 3);
        // The gaps must grow: failures at 0, 1000 and 3000 ms give gaps of 1000 and 2000, so the
        // check passes.
        assertTrue(failures.get(2) - failures.get(1) > failures.get(1) - failures.get(0));

        // Robolectric's AccountManager renews no token through the authenticator, so the account
        // holds the password, which the new stand-in takes too
        AccountManager accounts = AccountManager.get(RuntimeEnvironment.getApplication());
        Account account = accounts.getAccountsByType(AuthManager.getInstance().getAuthConfiguration().getAccountType())[0];
        accounts.setAuthToken(account, account.type, "Field2024");
        // The field is reassigned so that tearDown ends the new server; an acknowledged
        // notification then shows the monitor is polling again.
        standIn = StandIn.start();
        standIn.admin("notify", "user", "alice", "type", "Test");
        awaitReceived("acknowledge", "Test");
    }
}
