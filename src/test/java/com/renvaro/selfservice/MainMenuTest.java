package com.renvaro.selfservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.renvaro.business.FormCache;
import com.renvaro.business.FormInfo;
import com.renvaro.core.FileLocator;
import com.renvaro.business.referenceupdate.UpdateProgress;
import com.renvaro.common.ValueEvent;
import com.renvaro.selfservice.ongo.R;
import com.renvaro.testing.Screens;
import com.renvaro.testing.SignIn;
import com.renvaro.testing.StandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Each test starts its own StandIn and ends it afterwards, so no server state carries over between
 * tests.
 */
@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

    private StandIn standIn;

    @Before
    public void setUp() throws Exception {
        standIn = StandIn.start();
    }

    @After
    public void tearDown() {
        standIn.end();
    }

    @Test
    public void aliceSeesHerFormsAsTheMenuLayoutPlacesThemAndACategoryAndAFormOpenUntilBackAndUp() {
        // Returns only once the top-level menu shows exactly these buttons, in this order.
        ViewerActivity viewer = signedInViewer("alice", "Field2024", Arrays.asList("Site visit report", "Inspections"));

        button(viewer, "Inspections").performClick();
        // The wait is on the exact list, so it also proves the top-level buttons have been
        // replaced by the category's own forms.
        SignIn.waitFor(() -> buttons(viewer).equals(Arrays.asList("Equipment check", "Service report")));
        button(viewer, "Equipment check").performClick();
        SignIn.waitFor(() -> screen(viewer) instanceof TaskFragment);
        assertEquals("Equipment check", screen(viewer).getArguments().getString("formName"));
        assertEquals("Inspections", screen(viewer).getArguments().getString("formCategory"));

        // Back from a form returns to the category it was opened from, not to the top-level menu.
        viewer.onBackPressed();
        SignIn.waitFor(() -> buttons(viewer).equals(Arrays.asList("Equipment check", "Service report")));
        // Home leaves the category and goes back to the top-level menu.
        shadowOf(viewer).clickMenuItem(android.R.id.home);
        SignIn.waitFor(() -> buttons(viewer).equals(Arrays.asList("Site visit report", "Inspections")));
    }

    @Test
    public void bobSeesOtherFormsAndTheOptionsMenuOpensChangePassword() {
        ViewerActivity viewer = signedInViewer("bob", "Depot2024", Arrays.asList("Inspections", "Deliveries"));

        button(viewer, "Deliveries").performClick();
        SignIn.waitFor(() -> buttons(viewer).equals(Arrays.asList("Delivery receipt")));

        shadowOf(viewer).clickMenuItem(R.id.menu_change_password);
        // Only checks that a dialog is showing, not what it contains.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * Starts the app, which asks AccountManager for an account (the login screen) as no one has
     * signed in, then signs the user in as the login screen does.
     */
    private static ViewerActivity signedInViewer(String user, String password, List<String> menu) {
        ViewerActivity viewer = Screens.start(ViewerActivity.class);
        // Signs in only after the app has asked AccountManager for an account, as a user would at
        // the login screen.
        SignIn.waitFor(() -> shadowOf(AccountManager.get(viewer)).peekNextAddAccountOptions() != null);
        SignIn.as(user, password);
        SignIn.waitFor(() -> buttons(viewer).equals(menu));
        return viewer;
    }

    private static Fragment screen(ViewerActivity viewer) {
        // The fragment now in the viewer's content area, or null if there is none.
        return viewer.getFragmentManager().findFragmentById(R.id.viewer_content);
    }

    private static Button button(ViewerActivity viewer, String text) {
        LinearLayout menu = viewer.findViewById(R.id.main_menu_buttons);
        for (int i = 0; i < menu.getChildCount(); i++) {
            View child = menu.getChildAt(i);
            // Each menu entry is a ViewGroup whose first child is its Button; other kinds of
            // children are skipped.
            if (child instanceof ViewGroup && ((Button) ((ViewGroup) child).getChildAt(0)).getText().toString().equals(text)) {
                return (Button) ((ViewGroup) child).getChildAt(0);
            }
        }
        // Throws rather than returning null, so a missing button fails at the lookup instead of at
        // the click.
        throw new AssertionError("No button " + text);
    }

    private static List<String> buttons(ViewerActivity viewer) {
        List<String> texts = new ArrayList<>();
        LinearLayout menu = viewer.findViewById(R.id.main_menu_buttons);
        // A hidden menu counts as having no buttons, so waiting on a list also waits for the menu
        // to be visible again.
        if (menu != null && viewer.findViewById(R.id.menu_main_view).getVisibility() == View.VISIBLE) {
            for (int i = 0; i < menu.getChildCount(); i++) {
                if (menu.getChildAt(i) instanceof ViewGroup) {
                    texts.add(((Button) ((ViewGroup) menu.getChildAt(i)).getChildAt(0)).getText().toString());
                }
            }
        }
        return texts;
    }

    /**
     * Fixed ids keep each form's file name, "<id>.form", known to the tests.
     */
    private static final String METER_READING = "5d0c2f4e-8a1b-4c6d-9e3f-2b7a1c0d4e5f";
    private static final String PUMP_TEST = "6e1d3a5f-9b2c-4d7e-8f4a-3c8b2d1e5f60";

    @Test
    public void aRefreshOfTheUnloadedCacheListsTheFormsOnDiskNotThoseSavedBefore() throws Exception {
        writeForm(METER_READING, "<Form id=\"" + METER_READING + "\" name=\"Meter reading\" version=\"1\" category=\"Inspections\">\n</Form>\n");
        writeForm(PUMP_TEST, "<Form id=\"" + PUMP_TEST + "\" name=\"Pump test\" version=\"1\" category=\"Inspections\">\n</Form>\n");
        // Loading the cache saves the details of both forms under "CachedFormDetails".
        FormCache.getInstance().getAllFormDetails();
        SharedPreferences appCache = RuntimeEnvironment.getApplication().getSharedPreferences("appcache", Context.MODE_PRIVATE);
        String previousRun = appCache.getString("CachedFormDetails", null);
        FormCache.getInstance().clearCache();
        // Puts the saved two-form list back after the clear, so the refresh has a stale list to
        // ignore.
        appCache.edit().putString("CachedFormDetails", previousRun).commit();
        assertTrue(new File(FileLocator.getFormDirectory(), PUMP_TEST + ".form").delete());

        FormCache.getInstance().refresh();
        // Only the form still on disk is listed, not the two from the saved list.
        assertEquals(Arrays.asList("Meter reading"), formNames());
    }

    @Test
    public void aFormFileWithoutAVersionIsSkippedAndTheOthersAreListed() throws Exception {
        writeForm(METER_READING, "<Form id=\"" + METER_READING + "\" name=\"Meter reading\" version=\"1\" category=\"Inspections\">\n</Form>\n");
        // This form has no version attribute.
        writeForm(PUMP_TEST, "<Form id=\"" + PUMP_TEST + "\" name=\"Pump test\" category=\"Inspections\">\n</Form>\n");
        assertEquals(Arrays.asList("Meter reading"), formNames());
    }

    @Test
    public void aFormWhoseClosingTagIsIndentedIsListed() throws Exception {
        // The Form element is wrapped in an HTML script block, and its closing tag is indented.
        writeForm(METER_READING, "<html><body><script type=\"text/xml\">\n  <Form id=\"" + METER_READING + "\" name=\"Meter reading\" version=\"1\" category=\"Inspections\">\n    <Usage unscheduled=\"true\"/>\n  </Form>\n</script></body></html>\n");
        assertEquals(Arrays.asList("Meter reading"), formNames());
    }

    /** Stores a form file with its version as the reference-data download does. */
    private static void writeForm(String id, String text) throws IOException {
        // Every form file gets the XML declaration in front of the given text.
        Files.write(new File(FileLocator.getFormDirectory(), id + ".form").toPath(), ("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" + text).getBytes(StandardCharsets.UTF_8));
        FileLocator.setFileVersion(id + ".form", "1");
    }

    private static List<String> formNames() throws Exception {
        List<String> names = new ArrayList<>();
        for (FormInfo form : FormCache.getInstance().getAllFormDetails()) {
            names.add(form.getName());
        }
        // Sorted, so the cache's own order does not affect the result.
        Collections.sort(names);
        return names;
    }

    @Test
    public void anEmptyFormListReportedTwiceDuringAnUpdateOpensOneUpdatingDialogThatTheLoadedListCloses() throws Exception {
        ViewerActivity viewer = signedInViewer("alice", "Field2024", Arrays.asList("Site visit report", "Inspections"));
        MainMenuFragment menu = (MainMenuFragment) screen(viewer);
        // An update (1 of 2) is reported and then finished before dialogs are counted, so the
        // count starts after any dialog these raised.
        menu.onDataUpdate(new ValueEvent<>(this, new UpdateProgress(1, 2)));
        shadowOf(Looper.getMainLooper()).idle();
        menu.onUpdateFinished(null);
        int before = ShadowDialog.getShownDialogs().size();

        // FormCache tells its listeners off the UI thread
        Thread formCache = new Thread(() -> {
            menu.onFormListEmpty();
            menu.onFormListEmpty();
        });
        // Join, then idle, so everything the two calls posted to the main looper has run before
        // the next step.
        formCache.start();
        formCache.join();
        shadowOf(Looper.getMainLooper()).idle();
        formCache = new Thread(() -> menu.onFormListLoaded(null));
        formCache.start();
        formCache.join();
        shadowOf(Looper.getMainLooper()).idle();
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Both empty reports together opened exactly one dialog, and the loaded list has since
        // closed it.
        assertEquals(before + 1, shown.size());
        assertFalse(shown.get(before).isShowing());
    }
}
