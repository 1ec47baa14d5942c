package com.renvaro.forms.controls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.renvaro.android.app.AndroidContext;
import com.renvaro.android.views.SignatureView;
import com.renvaro.business.forms.ListItem;
import com.renvaro.business.forms.datatree.FormField;
import com.renvaro.common.ItemCollection;
import com.renvaro.common.SignatureValue;
import com.renvaro.core.FileLocator;
import com.renvaro.forms.controls.utils.ButtonClickListener;
import com.renvaro.forms.controls.utils.ValueChangedListener;
import com.renvaro.resources.R;

import org.joda.time.DateTime;
import org.joda.time.LocalTime;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Each control made as the navigator makes it, given input as a user gives it. */
@RunWith(RobolectricTestRunner.class)
public class FormControlsTest {

    private final BlockingQueue<FormControl> changes = new LinkedBlockingQueue<>();
    private Activity activity;
    private Fragment fragment;

    @Before
    public void setUp() {
        AndroidContext.setContext(RuntimeEnvironment.getApplication());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        fragment = new Fragment();
        activity.getFragmentManager().beginTransaction().add(fragment, "form").commitNow();
    }

    private <T extends FormControl> T show(T control) {
        control.initialise();
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(control.getRootView());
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

    private void assertReported(FormControl control) throws InterruptedException {
        assertSame(control, changes.poll(5, TimeUnit.SECONDS));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void tap(View view) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
        idle();
    }

    private static <V extends View> List<V> find(View root, Class<V> type, List<V> into) {
        if (type.isInstance(root)) {
            into.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                find(((ViewGroup) root).getChildAt(i), type, into);
            }
        }
        return into;
    }

    private static ListView dialogList() {
        return find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class, new ArrayList<ListView>()).get(0);
    }

    private static void clickItem(int position) {
        shadowOf(dialogList()).performItemClick(position);
        idle();
    }

    @Test
    public void textBoxReportsWhatIsTypedAndReadOnlyStopsTyping() throws Exception {
        TextBoxControl textBox = show(new TextBoxControl(fragment));
        EditText editor = (EditText) textBox.getRootView().findViewById(R.id.textbox_editor);

        editor.setText("Leak at the meter");

        assertReported(textBox);
        assertEquals("Leak at the meter", textBox.getText());
        textBox.setReadOnly(true);
        assertFalse(editor.isEnabled());
    }

    @Test
    public void buttonTellsItsListenersWhoWasClicked() {
        ButtonControl button = show(new ButtonControl(fragment));
        final List<Object> clicks = new ArrayList<>();
        button.addButtonClickedListener(new ButtonClickListener() {
            @Override
            public void onFormControlButtonClicked(ButtonHost sender, Context context) {
                clicks.add(sender);
                clicks.add(context);
            }
        });

        button.getRootView().findViewById(R.id.button_button).performClick();

        assertEquals(Arrays.asList(button, activity), clicks);
    }

    @Test
    public void comboBoxReportsTheChosenItem() throws Exception {
        ComboBoxControl combo = show(new ComboBoxControl(fragment));
        combo.setItems(Arrays.asList(new ListItem("w", "Water"), new ListItem("g", "Gas")));
        idle();
        changes.clear();

        ((Spinner) combo.getRootView().findViewById(R.id.spinner)).setSelection(1);
        idle();

        assertReported(combo);
        assertEquals("g", combo.getValue());
    }

    @Test
    public void datePickedInTheDialogBecomesTheValue() throws Exception {
        DateControl date = show(new DateControl(fragment));
        EditText field = (EditText) date.getRootView().findViewById(R.id.element_datefield);

        tap(field);
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateDate(2024, 2, 5);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertReported(date);
        assertEquals(new DateTime(2024, 3, 5, 0, 0), date.getValue());
        assertEquals("Tue, 05 Mar 2024", field.getText().toString());
    }

    @Test
    public void timePickedPastTheMaximumIsHeldToIt() throws Exception {
        TimeControl time = show(new TimeControl(fragment));
        time.setMaxTime(new LocalTime(17, 0));

        tap(time.getRootView().findViewById(R.id.element_timefield));
        TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateTime(18, 30);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertReported(time);
        assertEquals(new LocalTime(17, 0), time.getValue());
    }

    @Test
    public void dateAndTimeArePickedApartAndJoined() throws Exception {
        DateTimeControl dateTime = show(new DateTimeControl(fragment));

        tap(dateTime.getRootView().findViewById(R.id.element_datefield));
        DatePickerDialog dateDialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dateDialog.updateDate(2024, 11, 24);
        dateDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        tap(dateTime.getRootView().findViewById(R.id.element_timefield));
        TimePickerDialog timeDialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
        timeDialog.updateTime(9, 5);
        timeDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertReported(dateTime);
        assertReported(dateTime);
        assertEquals(new DateTime(2024, 12, 24, 9, 5), dateTime.getValue());
    }

    @Test
    public void optionListsTakeClicksAndReadOnlyStopsThem() throws Exception {
        SingleOptionListControl single = show(new SingleOptionListControl(fragment));
        single.setItems(new ItemCollection<>(Arrays.asList("A", "B", "C")));
        MultiOptionListControl multi = show(new MultiOptionListControl(fragment));
        multi.setItems(new ItemCollection<>(Arrays.asList("A", "B", "C")));
        List<CompoundButton> singleButtons = find(single.getRootView(), CompoundButton.class, new ArrayList<CompoundButton>());
        List<CompoundButton> multiButtons = find(multi.getRootView(), CompoundButton.class, new ArrayList<CompoundButton>());

        singleButtons.get(0).performClick();
        singleButtons.get(1).performClick();
        multiButtons.get(0).performClick();
        multiButtons.get(2).performClick();

        assertEquals("B", single.getValue());
        assertFalse(singleButtons.get(0).isChecked());
        assertEquals(Arrays.asList("A", "C"), multi.getSelectedItemValues());
        assertReported(single);
        single.setReadOnly(true);
        assertFalse(singleButtons.get(2).isEnabled());
    }

    @Test
    public void treePickIsShownAndReported() throws Exception {
        DataTreeControl tree = show(new DataTreeControl(fragment));
        tree.setDataSource(new FormField(new ByteArrayInputStream(
                "<Field><Value value='p' text='Pipes'><Value value='p1' text='Burst pipe'/></Value></Field>".getBytes())));

        tap(tree.getRootView().findViewById(R.id.spinner));
        clickItem(1);

        assertReported(tree);
        assertEquals("p1", tree.getValue());
        assertEquals("Burst pipe", ((Spinner) tree.getRootView().findViewById(R.id.spinner)).getSelectedItem());
    }

    @Test
    public void doorstepScheduleIsChosenLevelByLevelWithItsLocation() throws Exception {
        FileWriter file = new FileWriter(new File(FileLocator.getFormDirectory(), "doorstep.xml"));
        file.write("<Doorstep><Level id='1' caption='Roof'><Level id='11' caption='Gutter' requiresLocation='true'/></Level></Doorstep>");
        file.close();
        DoorstepControl doorstep = show(new DoorstepControl(fragment));
        doorstep.setDoorstepFilename("doorstep.xml");

        doorstep.getRootView().findViewById(R.id.button_diagnose).performClick();
        idle();
        clickItem(0);
        clickItem(0);
        Dialog locationDialog = ShadowDialog.getLatestDialog();
        find(locationDialog.getWindow().getDecorView(), EditText.class, new ArrayList<EditText>()).get(0).setText("Back wall");
        ((android.app.AlertDialog) locationDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertReported(doorstep);
        assertEquals("11", doorstep.getSelectedSchedule().getId());
        assertEquals("Back wall", doorstep.getSelectedLocation());
        assertEquals("Gutter", ((TextView) doorstep.getRootView().findViewById(R.id.doorstep_level2)).getText().toString());
        doorstep.setReadOnly(true);
        assertFalse(doorstep.getRootView().findViewById(R.id.button_diagnose).isEnabled());
    }

    @Test
    public void labelOpensItsLinkAndImageShowsItsPlaceholder() {
        LabelControl label = show(new LabelControl(fragment));
        label.setCaption("Guidance");
        label.setNavigateUrl("https://example.org/guide");
        ImageResourceControl image = show(new ImageResourceControl(fragment));

        label.getLabelView().performClick();
        image.setImageSource("");
        image.setImageSource("no_such_image");

        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://example.org/guide", opened.getDataString());
        assertEquals(R.drawable.img_placeholder, shadowOf(((android.widget.ImageView) image.getRootView().findViewById(R.id.image)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void signaturePadDrawsStrokesIntoItsValueUnlessDisabled() {
        SignatureView pad = (SignatureView) LayoutInflater.from(activity).inflate(R.layout.element_signature, null).findViewById(R.id.signature);
        SignatureValue signature = new SignatureValue();
        pad.setSignature(signature);

        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10 + action, 20, 0));
        }
        pad.setEnabled(false);
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, 50, 0));

        assertEquals("10.0,20.0 12.0,20.0 11.0,20.0", signature.toString());
        pad.clear();
        assertTrue(signature.isEmpty());
    }
}
