package com.renvaro.selfservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.renvaro.business.tasks.Task;
import com.renvaro.business.tasks.TaskManager;
import com.renvaro.forms.navigation.HistoryEntry;
import com.renvaro.forms.navigation.NavigationHistory;
import com.renvaro.selfservice.ongo.R;
import com.renvaro.testing.Screens;
import com.renvaro.testing.SignIn;
import com.renvaro.testing.StandIn;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** The task screen as alice uses it in the viewer, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TaskScreenTest {

    private StandIn standIn;
    private ViewerActivity viewer;

    @Before
    public void setUp() throws Exception {
        standIn = StandIn.start();
        viewer = Screens.start(ViewerActivity.class);
        // The viewer's add-account request shows that it has reached its no-account state before
        // alice is signed in.
        SignIn.waitFor(() -> shadowOf(AccountManager.get(viewer)).peekNextAddAccountOptions() != null);
        SignIn.as("alice", "Field2024");
        SignIn.waitFor(() -> Application.getInstance().isReady());
    }

    @After
    public void tearDown() {
        standIn.end();
    }

    @Test
    public void aFormIsFilledInPageByPageThroughABranchResumedAndCompleted() {
        open("Site visit");
        // An empty site name must stop the page with a dialog. Confirming that dialog keeps the
        // first page, where the back navigation button is gone.
        type(0, "");
        next();
        assertTrue(latestDialogMessage().startsWith("Site name:"));
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(View.GONE, viewer.findViewById(R.id.left_navigation_button).getVisibility());

        type(0, "Mill Lane");
        // The branch opens a sub-page with one empty editor whose next button reads Done. Leaving
        // the branch returns to the main page, where Mill Lane is still in place.
        button("Report a hazard").performClick();
        SignIn.waitFor(() -> editors().size() == 1 && editors().get(0).getText().length() == 0);
        type(0, "Loose railing");
        assertEquals("Done", nextButton().getText().toString());
        next();
        SignIn.waitFor(() -> button("Report a hazard") != null);
        assertEquals("Mill Lane", editors().get(0).getText().toString());
        next();
        type(0, "21.5");
        // The last page's next button reads Finish. Going back and then forward again reaches that
        // page anew, so the value is typed again.
        assertEquals("Finish", nextButton().getText().toString());
        viewer.findViewById(R.id.left_navigation_button).performClick();
        SignIn.waitFor(() -> button("Report a hazard") != null);
        next();
        type(0, "21.5");

        // Leaving and reopening the form must resume at the saved page with 21.5 still in the
        // editor.
        viewer.onBackPressed();
        open("Site visit");
        assertEquals("21.5", editors().get(0).getText().toString());
        next();
        assertEquals("Send the site visit report?", latestDialogMessage());
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SignIn.waitFor(() -> completed().contains("Loose railing"));
        String data = completed();
        assertTrue(data.contains("Mill Lane") && data.contains("21.5"));
    }

    @Test
    public void anItemGroupAddsARowWhenCompletedAndNoneWhenCancelled() {
        open("Equipment check");
        type(0, "Kim");
        // Add opens a row page with two editors, and the first of them gets P-100. Done saves the
        // row and returns to the one-editor page.
        button("Add").performClick();
        SignIn.waitFor(() -> editors().size() == 2);
        type(0, "P-100");
        assertEquals("Done", nextButton().getText().toString());
        next();
        SignIn.waitFor(() -> editors().size() == 1);

        button("Add").performClick();
        SignIn.waitFor(() -> editors().size() == 2);
        type(0, "X-1");
        shadowOf(viewer).clickMenuItem(android.R.id.home);
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SignIn.waitFor(() -> editors().size() == 1);

        next();
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SignIn.waitFor(() -> completed().contains("Kim"));
        assertTrue(completed().contains("P-100"));
        assertTrue(!completed().contains("X-1"));
    }

    /** A Service report task for postcode AB1 2CD, opened at the page with the address look-up. */
    private static Task serviceReportAtTheAddressLookUp() throws Exception {
        // The task is made for the form with this id, with a Postcode value, and its history gets
        // one entry on form version 1. storeHistory saves that history with the task, so the
        // viewer can restore the page when the form opens.
        Task task = TaskManager.Instance.createTask(UUID.fromString("98196fd0-2035-45d3-a82d-a9ba2ab5e5dd"), new JSONObject().put("Postcode", "AB1 2CD"));
        NavigationHistory history = (NavigationHistory) task.getHistory();
        history.setFormVersion(1);
        history.push(new HistoryEntry("Main", "Report", 28, 34));
        task.storeHistory(history);
        return task;
    }

    @Test
    public void aRequestButtonShowsTheAnswerTheStandInComputed() throws Exception {
        // The returned task is not needed; TaskManager now holds it.
        serviceReportAtTheAddressLookUp();

        open("Service report");
        assertEquals("AB1 2CD", editors().get(0).getText().toString());
        button("Look up address").performClick();
        SignIn.waitFor(() -> button("Address found") != null);
        assertEquals("1 High Street", editors().get(1).getText().toString());

        type(0, "ZZ9 9ZZ");
        button("Address found").performClick();
        SignIn.waitFor(() -> button("Lookup failed") != null);
    }

    private void open(String formName) {
        // Waits until the form view is visible and shows at least one editor.
        viewer.openForm(formName, "Inspections", null);
        SignIn.waitFor(() -> viewer.findViewById(R.id.task_form) != null && viewer.findViewById(R.id.task_form).getVisibility() == View.VISIBLE
                && !editors().isEmpty());
    }

    private Button nextButton() {
        return viewer.findViewById(R.id.right_navigation_button);
    }

    private void next() {
        nextButton().performClick();
        // Running the main looper after the click applies the page change before the caller looks
        // at the screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types into the page's editor; the control hands the text to its item on a thread of its own. */
    private void type(int editor, String text) {
        editors().get(editor).setText(text);
        try {
            // The main looper is not run here; the sleep only gives that thread time to store the
            // text.
            Thread.sleep(200);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    private List<EditText> editors() {
        List<EditText> found = new ArrayList<>();
        // Only visible editors are collected, in depth-first layout order, so an index counts
        // editors on the current page.
        collect(viewer.findViewById(R.id.task_layout), EditText.class, found);
        return found;
    }

    /**
     * Returns the first visible Button whose text matches exactly, or null, so waitFor can wait
     * for a button to appear.
     */
    private Button button(String text) {
        List<Button> found = new ArrayList<>();
        collect(viewer.findViewById(R.id.task_layout), Button.class, found);
        for (Button button : found) {
            if (button.getText().toString().equals(text)) {
                return button;
            }
        }
        return null;
    }

    private static <V extends View> void collect(View view, Class<V> type, List<V> into) {
        // A missing view, or one that is not VISIBLE, is skipped together with all its children.
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (type.isInstance(view)) {
            into.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), type, into);
            }
        }
    }

    private static AlertDialog latestDialog() {
        // The newest dialog is cast, so a newest dialog that is not an AlertDialog throws
        // ClassCastException.
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private static String latestDialogMessage() {
        return ((TextView) latestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** The data of the completed task the stand-in received, or "". */
    @SuppressWarnings("unchecked")
    private String completed() {
        // Each received request is a map with operation and data. The first sendCompletedTask
        // request's data is returned as text.
        for (Map<String, Object> r : (List<Map<String, Object>>) standIn.admin("received")) {
            if ("sendCompletedTask".equals(r.get("operation"))) {
                return String.valueOf(r.get("data"));
            }
        }
        return "";
    }

    @Test
    public void aRequestAnsweredAfterTheScreenIsLeftIsDroppedAndTheButtonSendsAgain() throws Exception {
        Task task = serviceReportAtTheAddressLookUp();

        open("Service report");
        // The first look-up is still waiting for its answer when the screen is left. The second
        // one, from the reopened screen, must still show Address found.
        button("Look up address").performClick();
        viewer.onBackPressed();
        open("Service report");
        button("Look up address").performClick();
        SignIn.waitFor(() -> button("Address found") != null);
        // The task leaves the device, so a later test starts the form afresh
        viewer.onBackPressed();
        task.markDeleted();
    }

    @Test
    public void aScreenPausedAndResumedSavesAgainAtTheNextPauseLetsTheTaskGoWhenLeftAndIgnoresAPermissionResultItDidNotAskFor() {
        open("Site visit");
        type(0, "Mill Lane");
        // Pauses the viewer and then resumes it without recreating it. The resume method is called
        // by reflection with a boolean and a reason string. Old Mill is typed after the resume, so
        // finding it after reopening shows that the second pause saved again.
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(viewer);
        ReflectionHelpers.callInstanceMethod(Activity.class, viewer, "performResume",
                ClassParameter.from(boolean.class, false), ClassParameter.from(String.class, "test"));
        type(0, "Old Mill");
        viewer.onBackPressed();
        // Leaving the screen must have let the task go, so it can be deleted.
        assertTrue(siteVisitTask().isDeletable());
        open("Site visit");
        assertEquals("Old Mill", editors().get(0).getText().toString());

        // A result that reaches a screen recreated while the permission dialog was open
        ((TaskFragment) viewer.getFragmentManager().findFragmentById(R.id.viewer_content)).onRequestPermissionsResult(
                1, new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_GRANTED});
        viewer.onBackPressed();
        siteVisitTask().markDeleted();
    }

    @Test
    public void leavingTheScreenWhileTheFormLoadsLetsTheTaskGoAndTheScreenShownAgainKeepsWhatIsTyped() {
        Task task = siteVisitTask();
        // Holding the task's monitor keeps the form load BLOCKED in doInBackground, so the back
        // press happens while the load is still running.
        synchronized (task) {
            viewer.openForm("Site visit", "Inspections", null);
            SignIn.waitFor(() -> formLoad(true));
            viewer.onBackPressed();
        }
        // Once the monitor is released, the test waits for the load to end and then idles the
        // looper to run what it posted.
        SignIn.waitFor(() -> !formLoad(false));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(task.isDeletable());

        TaskFragment screen;
        synchronized (task) {
            viewer.openForm("Site visit", "Inspections", null);
            SignIn.waitFor(() -> formLoad(true));
            screen = (TaskFragment) viewer.getFragmentManager().findFragmentById(R.id.viewer_content);
            // commitNow detaches the screen at once, while its load is still held.
            viewer.getFragmentManager().beginTransaction().detach(screen).commitNow();
        }
        SignIn.waitFor(() -> !formLoad(false));
        shadowOf(Looper.getMainLooper()).idle();
        // Reattaching after the load has ended must still show the form, and text typed there must
        // survive reopening.
        viewer.getFragmentManager().beginTransaction().attach(screen).commitNow();
        SignIn.waitFor(() -> viewer.findViewById(R.id.task_form).getVisibility() == View.VISIBLE && !editors().isEmpty());
        type(0, "Mill Lane");
        viewer.onBackPressed();
        open("Site visit");
        assertEquals("Mill Lane", editors().get(0).getText().toString());
        viewer.onBackPressed();
        task.markDeleted();
    }

    /** The Site visit task the task screen opens (the first of that form), made if there is none. */
    private static Task siteVisitTask() {
        // Returns the first task whose form name is Site visit. Otherwise it asks the repository
        // for one with null data, and any failure becomes an AssertionError.
        for (Task task : TaskManager.Instance.getTasks()) {
            if ("Site visit".equals(task.getFormName())) {
                return task;
            }
        }
        try {
            return TaskManager.Instance.getRepository().createTask("Site visit", null);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Whether the task screen's form load runs (held on a lock, if blocked). */
    private static boolean formLoad(boolean blocked) {
        // Scans the stack of every live thread for a doInBackground frame of a class whose name
        // ends in TaskFragment$FormLoadTask. With blocked set, the thread must also be in the
        // BLOCKED state.
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement frame : thread.getValue()) {
                if (frame.getClassName().endsWith("TaskFragment$FormLoadTask") && frame.getMethodName().equals("doInBackground")
                        && (!blocked || thread.getKey().getState() == Thread.State.BLOCKED)) {
                    return true;
                }
            }
        }
        return false;
    }
}
