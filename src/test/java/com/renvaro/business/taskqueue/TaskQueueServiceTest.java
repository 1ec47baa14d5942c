/*
 * Tests TaskQueueService, created by Robolectric against a fresh StandIn with the test user signed
 * in. Each sync is started the way a form-list load starts it, and its end shows up as a
 * notification with a given id posted to the shadow NotificationManager. The StandIn's admin calls
 * queue, delete or announce tasks and read what the service sent, while the tasks themselves are
 * read through the service's queue status. Tests cover download, update and removal of tasks, a
 * stopped server, a start with no user, a failed sync, and opening a downloaded task's form from
 * the viewer menu.
 */
package com.renvaro.business.taskqueue;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.renvaro.business.ConnectionManager;
import com.renvaro.business.ConnectionState;
import com.renvaro.business.auth.AuthManager;
import com.renvaro.business.tasks.Task;
import com.renvaro.selfservice.ViewerActivity;
import com.renvaro.testing.Screens;
import com.renvaro.testing.SignIn;
import com.renvaro.testing.StandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Syncs alice's tasks from the stand-in through the task queue's service.
 */
@RunWith(RobolectricTestRunner.class)
public class TaskQueueServiceTest {
    private static final UUID PUMP_HOUSE = UUID.fromString("0b962764-1e16-4bdf-be2d-19711eefb6df");
    private static final UUID QUAY_STREET = UUID.fromString("745319b8-1760-444d-a3ff-5b64744525b8");

    private StandIn standIn;
    private ServiceController<TaskQueueService> controller;
    private TaskQueueService service;
    private NotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        standIn = StandIn.start();
        // The service is created before the sign-in, so it already exists when the user signs in.
        controller = Robolectric.buildService(TaskQueueService.class).create();
        service = controller.get();
        SignIn.as("alice", "Field2024");
        notifications = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @After
    public void tearDown() {
        service.stop();
        controller.destroy();
        standIn.end();
    }

    /** Starts a sync as a form-list load does and returns the notification it ends with. */
    private Notification sync(int id) {
        // Clearing every notification first makes the wait below see only the one this sync posts,
        // not one left by an earlier sync.
        notifications.cancelAll();
        // An empty form list is enough to start a sync.
        service.onFormListLoaded(Collections.emptyList());
        // The sync runs in the background, so the notification is polled for instead of read once.
        SignIn.waitFor(() -> shadowOf(notifications).getNotification(id) != null);
        return shadowOf(notifications).getNotification(id);
    }

    private Task task(UUID id) {
        return service.getQueueStatus().getTask(id);
    }

    /**
     * Counts the entries in the StandIn's log named TaskDelivered. These arrive after the sync's
     * notification, so tests poll the count with waitFor instead of reading it once.
     */
    private long deliveries() {
        return ((List<?>) standIn.admin("received")).stream()
                .filter(r -> "TaskDelivered".equals(((Map<?, ?>) r).get("name"))).count();
    }

    @Test
    public void syncBringsTasksDownThenUpdatesAndRemovesThem() {
        sync(65282);
        assertEquals("Site visit", task(PUMP_HOUSE).getFormName());
        assertEquals("Service report", task(QUAY_STREET).getFormName());
        SignIn.waitFor(() -> deliveries() == 2);

        // Requeuing PUMP_HOUSE with only a form name leaves it with no title after the next sync,
        // and deleting QUAY_STREET removes it from the queue status.
        standIn.admin("queueTask", "user", "alice", "id", PUMP_HOUSE.toString(), "data", Collections.singletonMap("formName", "Site visit"));
        standIn.admin("deleteTask", "user", "alice", "id", QUAY_STREET.toString());
        sync(65282);
        assertNull(task(PUMP_HOUSE).getInfo().getTitle());
        assertNull(task(QUAY_STREET));
    }

    @Test
    public void syncWaitsWhileTheStandInIsStoppedAndCompletesOnceItIsBack() throws Exception {
        standIn.stop();
        // Waiting until the manager leaves Online makes sure the load below starts while the
        // server is unreachable.
        SignIn.waitFor(() -> ConnectionManager.getInstance().getState() != ConnectionState.Online);
        service.onFormListLoaded(Collections.emptyList());
        // The half-second sleep gives a started sync time to post a notification, so an empty list
        // means none was posted.
        Thread.sleep(500);
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());

        // A new StandIn needs a fresh sign-in; the notify call then prompts the waiting sync,
        // which must finish with QUAY_STREET downloaded.
        standIn = StandIn.start();
        SignIn.as("alice", "Field2024");
        standIn.admin("notify", "user", "alice", "type", "Test");
        SignIn.waitFor(() -> shadowOf(notifications).getNotification(65282) != null);
        assertEquals("Service report", task(QUAY_STREET).getFormName());
    }

    @Test
    public void aStartWithNoUserSignedInRunsOnceAUserSignsIn() {
        // With no session, the load must not post a notification; the sync runs later, once the
        // sign-in happens.
        AuthManager.getInstance().clearCurrentSession();
        service.onFormListLoaded(Collections.emptyList());
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());

        SignIn.as("alice", "Field2024");
        SignIn.waitFor(() -> shadowOf(notifications).getNotification(65282) != null);
    }

    @Test
    public void aFailedSyncShowsTheFailedNotificationWithItsMessage() {
        sync(65282);
        SignIn.waitFor(() -> deliveries() == 2);
        // Task data that is a bare string instead of an object makes the next sync fail, and the
        // failure's text names the task.
        standIn.admin("queueTask", "user", "alice", "id", PUMP_HOUSE.toString(), "data", "no task data");
        Notification failed = sync(65283);
        assertEquals("Task " + PUMP_HOUSE + " has task data that can't be read", shadowOf(failed).getContentText().toString());
    }

    @Test
    public void theFormOfATaskThatCameDownOpensFromTheMenuWithTheDataTheServerSent() {
        sync(65282);

        // The viewer builds its menu in the background, so the button for the downloaded task's
        // form is polled for, and after the click the form must show the address text that the
        // server sent.
        ViewerActivity viewer = Screens.start(ViewerActivity.class);
        SignIn.waitFor(() -> !views(viewer.getWindow().getDecorView(), Button.class, "Site visit report").isEmpty());
        views(viewer.getWindow().getDecorView(), Button.class, "Site visit report").get(0).performClick();
        SignIn.waitFor(() -> !views(viewer.getWindow().getDecorView(), EditText.class, "Mill Lane pump house").isEmpty());
    }

    /** The views of the type under the view, that show the text. */
    private static <V extends TextView> List<V> views(View view, Class<V> type, String text) {
        // Depth-first search of the view tree for visible views of the type whose whole text
        // equals the given text, giving an empty list where nothing matches.
        List<V> found = new ArrayList<>();
        if (type.isInstance(view) && ((TextView) view).getText().toString().equals(text) && view.isShown()) {
            found.add(type.cast(view));
        }
        // The instanceof test in the loop condition ends the loop at once for a view that is not a
        // group, so no child count is asked of a leaf.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            found.addAll(views(((ViewGroup) view).getChildAt(i), type, text));
        }
        return found;
    }
}
