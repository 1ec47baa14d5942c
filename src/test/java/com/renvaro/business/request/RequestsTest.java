/*
 * Runs each family of request classes through RequestManager.Instance against a fresh StandIn,
 * with the test user signed in before every test, and checks each request's own result and error
 * fields. The run helper executes a request and hands back the same object, so a result can be
 * read in one expression; the tests read it right after execute returns, so they rely on execute
 * finishing the request first. The received helper reads the StandIn's log of incoming calls, so a
 * test can see which user each operation went out for. Tests cover task and resource download,
 * reference data, sending of events, completed tasks and requests, an oversized attachment and an
 * unreachable server.
 */
package com.renvaro.business.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.renvaro.business.AuthenticationException;
import com.renvaro.business.auth.AuthManager;
import com.renvaro.business.tasks.TaskEventData;
import com.renvaro.business.tasks.TaskRepository;
import com.renvaro.exceptions.ServiceUnavailableException;
import com.renvaro.services.context.ServiceContext;
import com.renvaro.services.referencedata.ReferenceDataItem;
import com.renvaro.services.referencedata.ReferenceDataKey;
import com.renvaro.services.taskqueue.MessageFormat;
import com.renvaro.services.taskqueue.TaskMessage;
import com.renvaro.services.tasks.ChangeType;
import com.renvaro.services.tasks.TaskUpdate;
import com.renvaro.testing.SignIn;
import com.renvaro.testing.StandIn;

import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** Each family of requests, run by RequestManager against the stand-in, signed in as alice. */
@RunWith(RobolectricTestRunner.class)
public class RequestsTest {
    /**
     * Ids that the StandIn's data holds; BUNDLED_TASK is the task whose resources come only as one
     * package.
     */
    private static final String TASK = "0b962764-1e16-4bdf-be2d-19711eefb6df";
    private static final String BUNDLED_TASK = "745319b8-1760-444d-a3ff-5b64744525b8";
    private static final String FORM = "034a6bfd-b00d-4e29-abf0-34c0dfde8569.form";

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
     * Generic over the request type, so the caller gets the concrete class back with its own
     * getters.
     */
    private static <T extends ServiceRequest> T run(T request) {
        RequestManager.Instance.execute(request);
        return request;
    }

    /**
     * Each log entry is a map; each result pairs its operation with the value under the chosen
     * key, for example "sendEvent alice" for the key "user".
     */
    @SuppressWarnings("unchecked")
    private List<String> received(String key) {
        List<String> values = new ArrayList<>();
        for (Map<String, Object> r : (List<Map<String, Object>>) standIn.admin("received")) {
            values.add(r.get("operation") + " " + r.get(key));
        }
        return values;
    }

    @Test
    public void tasksDownloadAndAnUnknownTaskIsIgnored() {
        // Both tasks queued for the user arrive, and the first is reported as New.
        List<TaskUpdate> updates = run(new IdentifyTasks(new TaskRepository("alice"), true)).getTaskList();
        assertEquals(2, updates.size());
        assertEquals(ChangeType.New, updates.get(0).getChangeType());

        // A random id is a task the server does not know: the request still succeeds but holds no
        // task.
        DownloadTask unknown = run(new DownloadTask(UUID.randomUUID()));
        assertTrue(unknown.isSuccessful());
        assertFalse(unknown.hasTask());

        // The resource is first made ready by name, which gives its length; one block from offset
        // 0 of that length is then the whole file.
        DownloadTaskResource resource = run(new DownloadTaskResource(TASK, "site-plan.txt"));
        DownloadTaskResourceBlock block = run(new DownloadTaskResourceBlock("site-plan.txt", 0, resource.getLength()));
        assertEquals("Pump house: gate code 4711, key in the red box.", new String(block.getData()));

        // 50012: this task's resources come only as one package, so its length is asked for instead
        DownloadTaskResource bundled = run(new DownloadTaskResource(BUNDLED_TASK, "contacts.txt"));
        assertTrue(bundled.isSuccessful());
        // The block is asked for under the task id, the name the whole package is made ready
        // under, and its data must be exactly the reported length.
        assertEquals(bundled.getLength(), run(new DownloadTaskResourceBlock(BUNDLED_TASK, 0, bundled.getLength())).getData().length);
    }

    @Test
    public void referenceDataIsServedAndNeedsASignedInUser() {
        // One key gives exactly one item.
        List<ReferenceDataItem> items = run(new RequestReferenceDataByIds("form", Arrays.asList(new ReferenceDataKey(FORM)))).getResult();
        assertEquals(1, items.size());

        // 50012: a type that is not served by page falls back to the updates of the items held
        RequestReferenceDataPage page = new RequestReferenceDataPage("Route", items);
        // Ask for at most ten items in the page.
        page.setCount(10);
        assertTrue(run(page).isSuccessful());
        // The page must hold some form, but not the form already held at its current version.
        String pageText = new String(page.getResult());
        assertFalse(pageText.contains(FORM));
        assertTrue(pageText.contains(".form"));

        // With no session, the updates request must fail with an AuthenticationException as its
        // error instead of throwing out of execute.
        AuthManager.getInstance().clearCurrentSession();
        RequestReferenceDataUpdates updates = run(new RequestReferenceDataUpdates(items));
        assertFalse(updates.isSuccessful());
        assertTrue(updates.getError() instanceof AuthenticationException);
    }

    @Test
    public void eventsCompletedTasksAndRequestsAreSentAndAnUnknownTaskIsIgnored() {
        // The same message is sent as an event twice, once under a named user and once with none,
        // and then as a completed task.
        TaskMessage started = new TaskMessage("TaskStarted", TASK, "Event", "<Data/>", MessageFormat.Xml, DateTime.now());
        assertTrue(run(new SendEvent(started, "alice")).isSuccessful());
        // An event without a user goes with the current user's credentials
        assertTrue(run(new SendEvent(started, null)).isSuccessful());
        assertTrue(run(new SendCompletedTask(started, "alice")).isSuccessful());

        TaskMessage unknown = new TaskMessage("TaskStarted", UUID.randomUUID().toString(), "Event", "<Data/>", MessageFormat.Xml, DateTime.now());
        // An event for a task the server does not know still counts as sent.
        assertTrue(run(new SendEvent(unknown, "alice")).isSuccessful());

        SendTaskEvent upload = new SendTaskEvent(event(UUID.fromString(TASK)), "TaskStarted");
        // appendData adds the seven bytes from offset 0, so after the run the description reports
        // that all of the data was sent.
        upload.appendData("<Data/>".getBytes(), 0, 7);
        assertTrue(run(upload).isSuccessful());
        assertEquals("Sending 100%", upload.getDescription());
        // An event with no appended data for an unknown task also succeeds.
        assertTrue(run(new SendTaskEvent(event(UUID.randomUUID()), "TaskStarted")).isSuccessful());

        // Six sends ran, but the log must hold exactly these four entries, each tagged with the
        // signed-in user.
        assertEquals(Arrays.asList("sendEvent alice", "sendEvent alice", "sendCompletedTask alice", "sendTaskEvent alice"), received("user"));

        // A request has no task id and gets its answer back as response data; this lookup's answer
        // must mention Aberdeen.
        SendRequest lookup = run(new SendRequest(new TaskMessage("AddressLookup", null, "Request", "{\"Postcode\":\"AB1 2CD\"}", MessageFormat.Json, DateTime.now())));
        assertTrue(lookup.getResponse().getData().contains("Aberdeen"));
    }

    /**
     * Fixed values for every field but the task id; getEventId returns a new random id on each
     * call, so two reads of it never match.
     */
    private static TaskEventData event(UUID taskId) {
        return new TaskEventData() {
            public UUID getTaskId() { return taskId; }
            public UUID getEventId() { return UUID.randomUUID(); }
            public int getSequenceNumber() { return 1; }
            public int getRetryCount() { return 0; }
            public DateTime getCreatedAt() { return DateTime.now(); }
            public String getDescription() { return "Started"; }
            public String getTaskReference() { return "MILL-1"; }
            public DateTime getEventTime() { return DateTime.now(); }
            public String getUserName() { return "alice"; }
            public boolean isScheduled() { return true; }
        };
    }

    @Test
    public void aRejectedAttachmentIsDeleted() throws Exception {
        // 52000: the attachment is larger than the server takes
        File attachment = File.createTempFile("attachment", ".bin");
        // One byte past 1024 × 1024 bytes of zeros, written to the file as well as passed as
        // content.
        byte[] content = new byte[1024 * 1024 + 1];
        Files.write(attachment.toPath(), content);
        // The upload still counts as successful, and the rejected file must be gone from disk
        // afterwards.
        assertTrue(run(new UploadLogAttachment(TASK, attachment.getPath(), content)).isSuccessful());
        assertFalse(attachment.exists());
    }

    @Test
    public void anUnreachableServerFailsTheRequest() {
        // Stopping the StandIn leaves nothing to answer, so the request must fail with
        // ServiceUnavailableException as its error instead of throwing.
        standIn.stop();
        AcknowledgeNotification request = run(new AcknowledgeNotification(new ServiceContext(UUID.randomUUID(), "Probe")));
        assertFalse(request.isSuccessful());
        assertTrue(request.getError() instanceof ServiceUnavailableException);
    }
}
