/*
 * Builds each form control inside a host fragment on a Robolectric activity and drives it the way
 * a user would, through taps, dialog picks, typed text and answered activity results, then checks
 * the value the control holds and reports. setUp commits HostFragment, and show initialises a
 * control, adds its root view under the fragment's scroll view and subscribes to its change
 * reports, which land in the shared changes queue that assertReported drains. HostFragment and
 * Renderer record started activities, jumps and group starts so that a test can answer or inspect
 * them. The main looper is idled after each step so that posted work has run before the checks.
 */
package com.renvaro.forms.controls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.graphics.Bitmap;
import android.location.*;
import android.net.Uri;
import android.os.*;
import android.view.*;
import android.widget.*;

import com.renvaro.business.forms.ListItem;
import com.renvaro.business.forms.datatree.FormField;
import com.renvaro.common.ItemCollection;
import com.renvaro.common.SignatureValue;
import com.renvaro.core.FileLocator;
import com.renvaro.forms.FormsInitializer;
import com.renvaro.forms.controls.gmaps.SelectLocationActivity;
import com.renvaro.forms.controls.utils.*;
import com.renvaro.forms.formitems.GroupFormItem;
import com.renvaro.forms.formitems.StringFormItem;
import com.renvaro.forms.navigation.*;
import com.renvaro.forms.structure.FormDocument;
import com.renvaro.forms.structure.ItemGroup;
import com.renvaro.resources.R;
import com.renvaro.selfservice.FormDefinitionLoader;

import org.joda.time.DateTime;
import org.joda.time.LocalTime;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;

import java.io.*;
import java.util.*;
import java.util.concurrent.*;

/** Each control made as the navigator makes it, given input as a user gives it. */
@RunWith(RobolectricTestRunner.class)
public class FormControlsTest {

    /** The task screen as the controls see it. */
    public static class HostFragment extends Fragment implements FormFragment {
        /**
         * Created in onCreateView with exactly one LinearLayout child; show and the group tests
         * add control views into that child, and the signature test asks the scroll view whether
         * it would intercept a touch.
         */
        SwitchableScrollView scrollView;
        /**
         * Listener, intent and request code of the latest startActivityForResult call, each call
         * overwriting the last; nothing is launched, so a test finishes the round trip itself by
         * calling resultListener.onActivityResult with requestCode.
         */
        ActivityResultListener resultListener;
        Intent started;
        int requestCode;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
            scrollView = new SwitchableScrollView(getActivity());
            scrollView.addView(new LinearLayout(getActivity()));
            return scrollView;
        }

        public SwitchableScrollView getScrollView() { return scrollView; }

        public void startActivityForResult(ActivityResultListener listener, Intent intent, int requestCode) {
            this.resultListener = listener;
            this.started = intent;
            this.requestCode = requestCode;
        }

        /**
         * Permission requests are dropped without any callback, so the camera and location tests
         * grant their permissions before the control asks.
         */
        public void requestPermissions(PermissionResultListener listener, String[] permissions) { }

        public void updateNextAction(NextAction action) { }

        public void updatePreviousAction(PreviousAction action) { }

        public void saveNavigationHistory() { }
    }

    /** The navigator as the branch button and the group list see it. */
    static class Renderer implements ControlRenderer {
        /**
         * Every group passed to onGroupStart and every name passed to jumpTo, in call order;
         * listener registration is accepted and ignored. A plain poll on an empty queue gives
         * null, and a timed poll waits.
         */
        final BlockingQueue<Object> asked = new LinkedBlockingQueue<>();

        public void onGroupStart(String groupId, ItemGroup group) { asked.add(group); }
        public void jumpTo(String name) { asked.add(name); }
        public void addGroupListener(ItemGroupCompleteListener l) { }
        public void removeGroupListener(ItemGroupCompleteListener l) { }
        public void addCancelListener(ItemGroupCancelListener l) { }
        public void removeCancelListener(ItemGroupCancelListener l) { }
    }

    private final Renderer renderer = new Renderer();
    /**
     * Filled by the listener that show attaches; it is a blocking queue because assertReported
     * waits on it with a timed poll, which lets a report arrive from another thread.
     */
    private final BlockingQueue<FormControl> changes = new LinkedBlockingQueue<>();
    private ActivityController<Activity> controller;
    private Activity activity;
    private HostFragment fragment;

    @Before
    public void setUp() {
        // setup() takes the activity through create, start and resume, so the fragment can be
        // committed and laid out at once.
        controller = Robolectric.buildActivity(Activity.class).setup();
        activity = controller.get();
        fragment = new HostFragment();
        // commitNow runs onCreateView before returning, so scrollView is non-null when each test
        // begins.
        activity.getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
    }

    /**
     * The order matters: initialise builds the root view and must run first, the listener is
     * attached before show so that reports caused by showing are caught, and the final idle runs
     * work the control posts to the main looper.
     */
    private <T extends FormControl> T show(T control) {
        control.initialise();
        ((ViewGroup) fragment.scrollView.getChildAt(0)).addView(control.getRootView());
        control.addValueChangedListener(new ValueChangedListener() {
            @Override
            public void onFormControlValueChanged(FormControl sender) {
                changes.add(sender);
            }
        });
        control.setVisible(true);
        control.show();
        idle();
        return control;
    }

    @SuppressWarnings("unchecked")
    private static <V extends View> V view(FormControl control, int id) {
        return (V) control.getRootView().findViewById(id);
    }

    /**
     * Waits up to five seconds for the oldest queued report; a timeout returns null, which fails
     * assertSame. Each call consumes one report, so reports a test does not check stay queued.
     */
    private void assertReported(FormControl control) throws InterruptedException {
        assertSame(control, changes.poll(5, TimeUnit.SECONDS));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Sends a lone ACTION_UP at (1, 1) with no preceding ACTION_DOWN, then idles so that a dialog
     * the view opens in response is already showing for the next step.
     */
    private static void tap(View view) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
        idle();
    }

    /**
     * Depth-first, parent before its children and children in index order, so get(0) is the first
     * match in that order. A null root yields an empty list, because neither isInstance nor
     * instanceof accepts null.
     */
    private static <V extends View> List<V> find(View root, Class<V> type) {
        List<V> found = new ArrayList<>();
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            found.addAll(find(((ViewGroup) root).getChildAt(i), type));
        }
        return found;
    }

    /**
     * Searches only the most recently shown dialog; with no dialog shown getLatestDialog is null
     * and this throws, and with no match get(0) throws IndexOutOfBoundsException.
     */
    private static <V extends View> V inDialog(Class<V> type) {
        return find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), type).get(0);
    }

    private static void clickItem(int position) {
        shadowOf(inDialog(ListView.class)).performItemClick(position);
        idle();
    }

    /**
     * Android's picker counts months from zero while Joda counts from one, so passing month 2
     * means month 3 in the value read back. Pressing the positive button is what delivers the date
     * to the control.
     */
    private static void pickDate(int year, int month, int day) {
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateDate(year, month, day);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * As in pickDate, the time reaches the control only through the positive button; the hour is
     * on the 24-hour clock.
     */
    private static void pickTime(int hour, int minute) {
        TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateTime(hour, minute);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void textBoxReportsWhatIsTypedAndReadOnlyStopsTyping() throws Exception {
        TextBoxControl textBox = show(new TextBoxControl(fragment));

        ((EditText) view(textBox, R.id.textbox_editor)).setText("Leak at the meter");

        // The report follows from setText alone, with no key, focus or confirm event.
        assertReported(textBox);
        assertEquals("Leak at the meter", textBox.getText());
        // Read-only is applied after the text is taken, and it shows up as the editor being
        // disabled.
        textBox.setReadOnly(true);
        assertFalse(view(textBox, R.id.textbox_editor).isEnabled());
    }

    @Test
    public void branchButtonEntersItsBranchAndTellsItsListenersWhoWasClicked() {
        BranchButtonControl button = show(new BranchButtonControl(fragment));
        button.setBranchName("HazardReport");
        button.setRenderer(renderer);
        final List<Object> clicks = new ArrayList<>();
        // The listener receives the sender and then the context, and the context is the hosting
        // activity, so clicks ends up as exactly [button, activity].
        button.addButtonClickedListener(new ButtonClickListener() {
            @Override
            public void onFormControlButtonClicked(ButtonHost sender, Context context) {
                clicks.addAll(Arrays.asList(sender, context));
            }
        });

        // performClick runs the click handler synchronously, so both the listener and the renderer
        // have been called by the time the assertions run.
        view(button, R.id.button_button).performClick();

        assertEquals(Arrays.asList(button, activity), clicks);
        assertEquals("HazardReport", renderer.asked.poll());
    }

    @Test
    public void comboBoxReportsTheChosenItem() throws Exception {
        ComboBoxControl combo = show(new ComboBoxControl(fragment));
        combo.setItems(Arrays.asList(new ListItem("w", "Water"), new ListItem("g", "Gas")));
        idle();
        // Setting items may itself select an entry and report it; clearing here means the report
        // checked below must come from setSelection, where position 1 is the second item, with
        // value g and text Gas.
        changes.clear();

        ((Spinner) view(combo, R.id.spinner)).setSelection(1);
        idle();

        assertReported(combo);
        // getValue gives the chosen item's value, not its text.
        assertEquals("g", combo.getValue());
    }

    @Test
    public void datePickedInTheDialogBecomesTheValue() throws Exception {
        DateControl date = show(new DateControl(fragment));

        tap(view(date, R.id.element_datefield));
        // Month index 2 becomes month 3 in the Joda value, and the value carries midnight as its
        // time of day.
        pickDate(2024, 2, 5);

        assertReported(date);
        assertEquals(new DateTime(2024, 3, 5, 0, 0), date.getValue());
    }

    @Test
    public void timePickedPastTheMaximumIsHeldToIt() throws Exception {
        TimeControl time = show(new TimeControl(fragment));
        // With a 17:00 maximum, a picked 18:30 is held down to 17:00 rather than refused, and the
        // held time is still reported.
        time.setMaxTime(new LocalTime(17, 0));

        tap(view(time, R.id.element_timefield));
        pickTime(18, 30);

        assertReported(time);
        assertEquals(new LocalTime(17, 0), time.getValue());
    }

    @Test
    public void dateAndTimeArePickedApartAndJoined() throws Exception {
        DateTimeControl dateTime = show(new DateTimeControl(fragment));

        // Date and time come from two separate dialogs: month index 11 becomes month 12, and 9:05
        // is joined onto that day; one report is checked after both picks.
        tap(view(dateTime, R.id.element_datefield));
        pickDate(2024, 11, 24);
        tap(view(dateTime, R.id.element_timefield));
        pickTime(9, 5);

        assertReported(dateTime);
        assertEquals(new DateTime(2024, 12, 24, 9, 5), dateTime.getValue());
    }

    @Test
    public void optionListsTakeClicksAndReadOnlyStopsThem() throws Exception {
        SingleOptionListControl single = show(new SingleOptionListControl(fragment));
        single.setItems(new ItemCollection<>(Arrays.asList("A", "B", "C")));
        MultiOptionListControl multi = show(new MultiOptionListControl(fragment));
        multi.setItems(new ItemCollection<>(Arrays.asList("A", "B", "C")));
        List<CompoundButton> singleButtons = find(single.getRootView(), CompoundButton.class);
        List<CompoundButton> multiButtons = find(multi.getRootView(), CompoundButton.class);

        // Single list: clicking A and then B leaves only B checked. Multi list: clicking the first
        // and third buttons selects A and C.
        for (CompoundButton button : Arrays.asList(singleButtons.get(0), singleButtons.get(1), multiButtons.get(0), multiButtons.get(2))) {
            button.performClick();
        }

        assertEquals("B", single.getValue());
        assertFalse(singleButtons.get(0).isChecked());
        assertEquals(Arrays.asList("A", "C"), multi.getSelectedItemValues());
        // assertReported takes the oldest queued report, which must come from the single list.
        assertReported(single);
        // Read-only disables every option button; the third button is checked as one that was
        // never clicked.
        single.setReadOnly(true);
        assertFalse(singleButtons.get(2).isEnabled());
    }

    @Test
    public void treePickIsShownAndReported() throws Exception {
        DataTreeControl tree = show(new DataTreeControl(fragment));
        // A tree of one parent value with one child; picking position 1 in the dialog's list must
        // choose the child, p1.
        tree.setDataSource(new FormField(new ByteArrayInputStream(
                "<Field><Value value='p' text='Pipes'><Value value='p1' text='Burst pipe'/></Value></Field>".getBytes())));

        // Tapping the spinner opens a dialog, and clickItem searches the list inside the latest
        // dialog, not the spinner's own dropdown.
        tap(view(tree, R.id.spinner));
        clickItem(1);

        assertReported(tree);
        assertEquals("p1", tree.getValue());
        // After the pick, the spinner shows the child's text rather than its value.
        assertEquals("Burst pipe", ((Spinner) view(tree, R.id.spinner)).getSelectedItem());
    }

    @Test
    public void doorstepScheduleIsChosenLevelByLevelWithItsLocation() throws Exception {
        // The schedule file is written into the form directory, and setDoorstepFilename is then
        // given only its file name.
        FileWriter file = new FileWriter(new File(FileLocator.getFormDirectory(), "doorstep.xml"));
        file.write("<Doorstep><Level id='1' caption='Roof'><Level id='11' caption='Gutter' requiresLocation='true'/></Level></Doorstep>");
        file.close();
        DoorstepControl doorstep = show(new DoorstepControl(fragment));
        doorstep.setDoorstepFilename("doorstep.xml");

        // The diagnose button opens a list of the top level; the first clickItem picks Roof and
        // the second picks Gutter from the next level, because each new list becomes the latest
        // dialog.
        view(doorstep, R.id.button_diagnose).performClick();
        idle();
        clickItem(0);
        clickItem(0);
        // Gutter requires a location, so a text dialog follows, and its positive button completes
        // the choice and triggers the report.
        inDialog(EditText.class).setText("Back wall");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertReported(doorstep);
        assertEquals("11", doorstep.getSelectedSchedule().getId());
        assertEquals("Back wall", doorstep.getSelectedLocation());
        // The second level's label shows the caption of the chosen schedule.
        assertEquals("Gutter", ((TextView) view(doorstep, R.id.doorstep_level2)).getText().toString());
    }

    @Test
    public void labelOpensItsLink() {
        LabelControl label = show(new LabelControl(fragment));
        label.setNavigateUrl("https://example.org/guide");

        // The click starts an activity whose data string is exactly the link, which the activity's
        // shadow records.
        label.getLabelView().performClick();

        assertEquals("https://example.org/guide", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void signatureStrokesGoIntoTheValueWithoutScrollingTheForm() {
        SignatureControl signatureControl = show(new SignatureControl(fragment));
        SignatureValue signature = new SignatureValue();
        signatureControl.setSignature(signature);
        final List<Boolean> scrolling = new ArrayList<>();
        // Runs on each update from the pad and records whether the scroll view would take a new
        // ACTION_DOWN at that moment, so false means form scrolling is off while a stroke is
        // drawn.
        signatureControl.setUpdatedCallback(new SignatureControl.UpdatedListener() {
            @Override
            public void onUpdated() {
                scrolling.add(fragment.scrollView.onInterceptTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0)));
            }
        });
        View pad = view(signatureControl, R.id.signature);

        // x is 10 plus the action constant: ACTION_DOWN is 0, ACTION_UP 1 and ACTION_MOVE 2, so
        // the points go in as 10, 12 and 11 in dispatch order, all at y 20.
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10 + action, 20, 0));
        }
        // After read-only, the further down event at (50, 50) must add nothing to the signature.
        signatureControl.setReadOnly(true);
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, 50, 0));

        assertEquals("10.0,20.0 12.0,20.0 11.0,20.0", signature.toString());
        // Exactly one update is reported for the whole stroke, and scrolling was off at that
        // point.
        assertEquals(Arrays.asList(false), scrolling);
        assertFalse(view(signatureControl, R.id.button_clear).isEnabled());
    }

    @Test
    public void photoFromTheGalleryIsScaledAndReported() throws Exception {
        ImageControl image = show(new ImageControl(fragment));
        // The 400 by 300 source below has the same 4:3 shape as 64 x 48, so scaling gives exactly
        // those two sides.
        image.setResolution("64 x 48");
        image.setSelectPhoto(true);
        ComponentName gallery = new ComponentName(activity, "Gallery");
        // An activity registered for ACTION_CHOOSER with the default category lets a chooser
        // intent resolve in Robolectric's package manager.
        IntentFilter chooser = new IntentFilter(Intent.ACTION_CHOOSER);
        chooser.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(gallery);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(gallery, chooser);
        File photo = new File(activity.getCacheDir(), "photo.png");
        FileOutputStream out = new FileOutputStream(photo);
        Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();

        view(image, R.id.btn_take_photo).performClick();
        // The control's own listener and request code are answered with a file URI, as a gallery
        // app would answer.
        fragment.resultListener.onActivityResult(fragment.requestCode, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));

        assertReported(image);
        assertEquals(Arrays.asList(64, 48), Arrays.asList(image.getImage().getWidth(), image.getImage().getHeight()));
        // Called with empty permission and result arrays; the test continues only if this call
        // returns normally.
        image.onRequestPermissionsResult(0, new String[0], new int[0]);
        image.setReadOnly(true);
        assertFalse(view(image, R.id.btn_rotate).isEnabled());
    }

    @Test
    public void photoFromTheCameraIsWrittenIntoTheAppsOwnCacheAndLoaded() throws Exception {
        ImageControl image = show(new ImageControl(fragment));
        image.setResolution("64 x 48");
        image.setCaptureSingleImage(true);
        // CAMERA is granted up front, so no permission request has to be answered before the
        // capture intent is started.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        ComponentName camera = new ComponentName(activity, "Camera");
        IntentFilter capture = new IntentFilter(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
        capture.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(camera);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(camera, capture);

        view(image, R.id.btn_take_photo).performClick();
        // The output location handed to the camera must be a content URI from the app's file
        // provider; the asserted string pins its authority, path and file name.
        Uri output = fragment.started.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
        assertEquals("content://com.renvaro.selfservice.ongo.fileprovider/photos/1stSelfServiceTouch_img.jpg", output.toString());
        // The camera app writes the photo through the file it was granted
        OutputStream out = activity.getContentResolver().openOutputStream(output);
        Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        // The camera answers with null data, so the control has to read the photo back from the
        // output location it chose.
        fragment.resultListener.onActivityResult(fragment.requestCode, Activity.RESULT_OK, null);

        assertEquals(Arrays.asList(64, 48), Arrays.asList(image.getImage().getWidth(), image.getImage().getHeight()));
        // After loading, no file of that name is left directly in the cache directory.
        assertFalse(new File(activity.getCacheDir(), "1stSelfServiceTouch_img.jpg").exists());
    }

    @Test
    public void groupListShowsTheGroupsThatPassItsFilterAndOpensOneForEditing() throws Exception {
        // The form definition is read from the reference data directory and loaded before any of
        // its items are used.
        FormDocument form = (FormDocument) new FormDefinitionLoader().loadFormDefinition(new File("stubs/server/data/reference/7414dd6d-143c-463a-8523-bedf2a8c3536.form"));
        form.load();
        GroupFormItem equipment = (GroupFormItem) form.getFormItem("Equipment");
        // The group is added while its Tag is still empty, so it fails the P-1 filter and the
        // table starts with no rows.
        ItemGroup pump = equipment.createItemGroup();
        equipment.add(pump);
        GroupControl grid = new GroupControl(fragment);
        grid.initialise();
        ((ViewGroup) fragment.scrollView.getChildAt(0)).addView(grid.getRootView());
        grid.setFormItem(equipment);
        grid.setDisplayFormItemNames(Arrays.asList("Tag"));
        grid.setIsFilteringEnabled(true);
        grid.setFilterFormItemName("Tag");
        grid.setFilterValue("P-1");
        grid.setShowEditButton(true);
        grid.setRenderer(renderer);
        grid.show();
        TableLayout table = view(grid, R.id.group_data_grid);
        int rowsBefore = table.getChildCount();

        pump.beginEditing();
        ((StringFormItem) pump.getFormItem("Tag")).setValue("P-1");
        // Only after completeEditing with Tag set to P-1 does the group pass the filter and get a
        // row.
        pump.completeEditing();
        idle();
        table.getChildAt(0).performClick();
        // The edit button in the table's second child starts the group through the renderer, and
        // the timed poll below waits for that.
        table.getChildAt(1).findViewById(R.id.group_edit_button).performClick();

        assertEquals(0, rowsBefore);
        assertEquals("P-1", ((TextView) ((TableRow) table.getChildAt(0)).getChildAt(0)).getText().toString());
        assertSame(pump, renderer.asked.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void locationComesFromAFixAndFromAPickOnTheFullMap() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowLocationManager locations = shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE));
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        LocationPickerControl picker = show(new LocationPickerControl(fragment));

        view(picker, R.id.button_here).performClick();
        // The location reading arrives after the Here button has asked for one, and it is reported
        // to the change queue.
        locations.simulateLocation(fix(51.5, -0.12));
        idle();
        assertReported(picker);
        // Tapping the map preview records an intent for the full map activity that carries the
        // current point, checked below as latitude 51.5.
        tap(((ViewGroup) view(picker, R.id.clickable_map_fragment)).getChildAt(0));
        Intent pick = fragment.started;
        // The map activity is built from that intent, and a second reading is simulated once it is
        // set up, so its current-location menu moves to that point before select returns it.
        ShadowActivity map = shadowOf(Robolectric.buildActivity(SelectLocationActivity.class, pick).setup().get());
        idle();
        locations.simulateLocation(fix(51.6, -0.2));
        idle();
        map.clickMenuItem(R.id.menu_current_location);
        map.clickMenuItem(R.id.menu_select);
        // The map's result code and intent go back through the control's listener, so the picker
        // ends up at the second reading.
        fragment.resultListener.onActivityResult(fragment.requestCode, map.getResultCode(), map.getResultIntent());

        assertEquals(51.5, pick.getDoubleExtra("Latitude", 0), 1e-9);
        assertReported(picker);
        assertEquals(Arrays.asList(51.6, -0.2), Arrays.asList(picker.getLatitude(), picker.getLongitude()));
    }

    /**
     * A location from the GPS provider holding only a latitude and a longitude.
     */
    private static Location fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }

    /**
     * Initialises the form elements and loads a new form on each call, so two calls give two items
     * that share no groups.
     */
    private static GroupFormItem equipment() throws Exception {
        FormsInitializer.initialize(RuntimeEnvironment.getApplication(), Collections.singletonList("com.renvaro.forms.formelements"));
        FormDocument form = (FormDocument) new FormDefinitionLoader().loadFormDefinition(new File("stubs/server/data/reference/7414dd6d-143c-463a-8523-bedf2a8c3536.form"));
        form.load();
        return (GroupFormItem) form.getFormItem("Equipment");
    }

    /**
     * Configured before show, which then initialises the control, shows it and subscribes to its
     * reports.
     */
    private GroupControl groupList(GroupFormItem item) {
        GroupControl list = new GroupControl(fragment);
        list.setFormItem(item);
        list.setDisplayFormItemNames(Arrays.asList("Tag"));
        list.setRenderer(renderer);
        return show(list);
    }

    private GroupDataGridControl groupGrid(GroupFormItem item) {
        GroupDataGridControl grid = new GroupDataGridControl(fragment);
        grid.setFormItem(item);
        // Every element of the group's first block becomes a column.
        grid.setDisplayColumns(new ArrayList<>(item.getGroup().getRootBranch().getFirstBlock().getElements()));
        grid.setRenderer(renderer);
        return show(grid);
    }

    /** The first cell's text in the table's row at the index; empty when there is no such row. */
    private static String cellText(FormControl control, int index) {
        // For an index past the last row getChildAt gives null, and find then returns an empty
        // list.
        List<TextView> cells = find(((TableLayout) view(control, R.id.group_data_grid)).getChildAt(index), TextView.class);
        return cells.isEmpty() ? "" : cells.get(0).getText().toString();
    }

    @Test
    public void groupListsShownAgainHoldAGroupAddedWhileHiddenOnce() throws Exception {
        GroupFormItem equipment = equipment();
        GroupControl list = groupList(equipment);
        GroupDataGridControl grid = groupGrid(equipment);
        list.hide();
        grid.hide();

        // The group is added once while both controls are hidden, and idle lets any work posted by
        // that addition run before they are shown again.
        equipment.add(equipment.createItemGroup());
        idle();
        list.show();
        grid.show();
        idle();

        // After showing, the list holds 2 table rows and the grid 3; the group added while hidden
        // is drawn once, and showing again adds no second copy.
        assertEquals(2, ((TableLayout) view(list, R.id.group_data_grid)).getChildCount());
        assertEquals(3, ((TableLayout) view(grid, R.id.group_data_grid)).getChildCount());
    }

    @Test
    public void aNewGroupIsDrawnInTheGroupListsOnceCompleted() throws Exception {
        GroupFormItem listItem = equipment();
        GroupFormItem gridItem = equipment();
        // Each control has its own form, so the list's groups and the grid's groups stay apart.
        FormControl[] controls = {groupList(listItem), groupGrid(gridItem)};
        GroupFormItem[] items = {listItem, gridItem};
        BlockingQueue<Object> added = new LinkedBlockingQueue<>();
        // Released once per round after the new group is filled in, which lets the blocked
        // addCancelListener call return.
        final Semaphore filledIn = new Semaphore(0);
        Renderer editor = new Renderer() {
            @Override
            public void addCancelListener(ItemGroupCancelListener l) {
                // The control's executor waits here while the user fills in the new group.
                try {
                    // The result of tryAcquire is not checked, so after five seconds the wait ends
                    // either way.
                    filledIn.tryAcquire(5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
        };

        for (int i = 0; i < 2; i++) {
            ((RetainedGroupListener) controls[i]).setRenderer(editor);
            // Queueing collection changes lets the test wait until the group has actually been
            // added to the item.
            items[i].registerCollectionChangedListener(added::add);
            // The add button creates a group and passes it to onGroupStart, from which the test
            // takes it to fill in Tag.
            view(controls[i], R.id.group_add_button).performClick();
            ItemGroup pump = (ItemGroup) editor.asked.poll(5, TimeUnit.SECONDS);
            ((StringFormItem) pump.getFormItem("Tag")).setValue("P-" + i);
            idle();
            ((ItemGroupCompleteListener) controls[i]).onItemGroupComplete();
            // After completion is signalled through the control's listener interface, the waiting
            // executor is let go and the test waits for the add to reach the item.
            filledIn.release();
            added.poll(5, TimeUnit.SECONDS);
            idle();
        }

        // The list's first row must hold P-0 and the grid's second row P-1.
        assertEquals("P-0", cellText(controls[0], 0));
        assertEquals("P-1", cellText(controls[1], 1));
    }

    @Test
    public void labelLinkThatNoAppOpensLeavesTheFormOpen() {
        LabelControl label = show(new LabelControl(fragment));
        // A link with no scheme; checkActivities(true) makes Robolectric throw when no activity
        // matches an intent, so the click has to handle that and start nothing.
        label.setNavigateUrl("www.example.org/guide");
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);

        label.getLabelView().performClick();

        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void treeDialogOpenWhenTheScreenTurnsClosesInsteadOfCrashing() {
        DataTreeControl tree = show(new DataTreeControl(fragment));
        tree.setDataSource(new FormField(new ByteArrayInputStream("<Field><Value value='p' text='Pipes'/></Field>".getBytes())));
        tap(view(tree, R.id.spinner));

        // recreate destroys the activity while the tree dialog is open and builds a new one; the
        // check looks in the new activity's fragment manager.
        controller.recreate();
        idle();

        assertNull(controller.get().getFragmentManager().findFragmentByTag("tree_dialog"));
    }

    @Test
    public void mapMenuTappedBeforeTheMapHasLoadedIsIgnored() {
        // The activity is only created, not started or resumed, before its menu items are clicked.
        SelectLocationActivity map = Robolectric.buildActivity(SelectLocationActivity.class).create().get();

        shadowOf(map).clickMenuItem(R.id.menu_home_location);
        shadowOf(map).clickMenuItem(R.id.menu_select);

        // Neither menu item ends the activity.
        assertFalse(map.isFinishing());
    }

    @Test
    public void clearedItemColoursAreTakenOffTheRows() {
        SingleOptionListControl list = show(new SingleOptionListControl(fragment));
        list.setItems(new ItemCollection<>(Arrays.asList("A", "B")));
        // The first label's colour before any item colours are set.
        int plain = ((TextView) view(list, R.id.label)).getCurrentTextColor();
        list.setItemColours(Arrays.asList("#FF0000"));
        assertNotEquals(plain, ((TextView) view(list, R.id.label)).getCurrentTextColor());

        // Setting an empty colour list must bring back that first colour.
        list.setItemColours(new ArrayList<String>());

        assertEquals(plain, ((TextView) view(list, R.id.label)).getCurrentTextColor());
    }
}
