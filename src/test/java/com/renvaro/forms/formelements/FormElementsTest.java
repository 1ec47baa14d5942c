/*
 * Loads a reference form holding every registered element type, then builds each element's control
 * in a host fragment, binds it and shows it, checking values in both directions: items into
 * controls, and control input back into items. setUp registers the element types, copies the data
 * files used by the form's lists into the form directory and loads the form; show then builds a
 * control by reflection, hands it to its element and lets the element show it. Checks that depend
 * on an element writing into its item are retried through SignIn.waitFor rather than asserted
 * once.
 */
package com.renvaro.forms.formelements;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.renvaro.core.FileLocator;
import com.renvaro.forms.FormsInitializer;
import com.renvaro.forms.controls.*;
import com.renvaro.forms.elementtypes.ElementTypes;
import com.renvaro.forms.formelements.utils.ValidationError;
import com.renvaro.forms.formitems.*;
import com.renvaro.forms.navigation.ControlRenderer;
import com.renvaro.forms.navigation.LayoutElement;
import com.renvaro.forms.navigation.LayoutType;
import com.renvaro.forms.rendering.RenderMode;
import com.renvaro.forms.structure.Block;
import com.renvaro.forms.structure.Branch;
import com.renvaro.forms.structure.FormDocument;
import com.renvaro.forms.structure.ItemGroup;
import com.renvaro.resources.R;
import com.renvaro.selfservice.FormDefinitionLoader;
import com.renvaro.selfservice.forms.annotations.ElementTypeEntry;
import com.renvaro.services.taskqueue.MessageFormat;
import com.renvaro.services.taskqueue.ResponseData;
import com.renvaro.testing.SignIn;

import org.joda.time.DateTime;
import org.joda.time.LocalTime;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.StringReader;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

import javax.xml.parsers.DocumentBuilderFactory;

import org.xml.sax.InputSource;

/** The example form that uses every element type, each element shown as the navigator shows it. */
@RunWith(RobolectricTestRunner.class)
public class FormElementsTest {

    /**
     * Prefix shared by the form definition and its three data files.
     */
    private static final String Reference = "stubs/server/data/reference/";

    /**
     * Its view is a bare LinearLayout, which show appends control views to.
     */
    public static class Host extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
            return new LinearLayout(inflater.getContext());
        }
    }

    private Host fragment;
    private FormDocument form;

    @Before
    public void setUp() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        fragment = new Host();
        activity.getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        // Runs before the form is loaded, so the element types from that package are registered
        // when the definition is read.
        FormsInitializer.initialize(activity, Collections.singletonList("com.renvaro.forms.formelements"));
        // The form's list data files go into the form directory; REPLACE_EXISTING overwrites
        // copies left by an earlier test.
        for (String name : new String[]{"Sites.xml", "Faults.xml", "Doorstep.xml"}) {
            Files.copy(new File(Reference + name).toPath(), new File(FileLocator.getFormDirectory(), name).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        form = (FormDocument) new FormDefinitionLoader().loadFormDefinition(new File(Reference + "98196fd0-2035-45d3-a82d-a9ba2ab5e5dd.form"));
        form.load();
    }

    private List<FormElement> page() {
        // Only the first block of the root branch; element looks up ids in this list alone.
        return form.getStructure().getRootBranch().getFirstBlock().getElements();
    }

    private FormElement element(String id) {
        for (FormElement element : page()) {
            if (id.equals(element.getId())) {
                return element;
            }
        }
        // A missing id fails the test with the id as its message.
        throw new AssertionError(id);
    }

    @SuppressWarnings("unchecked")
    private <T> T item(String name) {
        return (T) form.getFormItem(name);
    }

    /** Makes the element's control as FormNavigator.createControl does, hands it over and shows it. */
    @SuppressWarnings("unchecked")
    private <C extends Control> C show(FormElement element) throws Exception {
        // The control class comes from the element and must have a constructor that takes a
        // Fragment.
        Control control = (Control) element.getControlType().getDeclaredConstructor(Fragment.class).newInstance(fragment);
        control.initialise();
        // Hidden before it joins the page, so it is element.show that decides visibility, as the
        // first test checks for txtHidden.
        control.hide();
        ((ViewGroup) fragment.getView()).addView(control.getRootView());
        // setControl binds the element to the control in normal mode; element.show then shows it
        // or keeps it hidden, and idle runs whatever that posts.
        element.setControl(control, RenderMode.Normal);
        element.show();
        idle();
        return (C) control;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }


    /**
     * The same depth-first walk as in the controls test, but it appends into the given list so
     * that one list gathers every match.
     */
    private static <V extends View> List<V> find(View root, Class<V> type, List<V> into) {
        if (type.isInstance(root)) {
            into.add(type.cast(root));
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            find(((ViewGroup) root).getChildAt(i), type, into);
        }
        return into;
    }

    /**
     * Walks only the branch's own blocks and collects class names, so repeated types collapse into
     * one entry in the set.
     */
    private static void collect(Branch branch, Set<String> into) {
        for (Block block : branch.getBlocks()) {
            for (FormElement element : block.getElements()) {
                into.add(element.getClass().getName());
            }
        }
    }

    @Test
    public void everyElementTypeLoadsAndMakesItsControlAndAHiddenOneShowsNothing() throws Exception {
        Set<String> expected = new TreeSet<>();
        for (ElementTypeEntry entry : ElementTypes.getElementTypes()) {
            expected.add(entry.getClassName());
        }
        Set<String> loaded = new TreeSet<>();
        collect(form.getStructure().getRootBranch(), loaded);
        // The registered element class names must equal those loaded from the page, so each
        // registered type appears at least once and no unregistered class turns up.
        assertEquals(expected, loaded);
        assertTrue(element("radChecks") instanceof MultiOptionListRadioButtonElement);
        assertTrue(element("lstDepot") instanceof DataBoundListBoxElement);

        for (FormElement element : page()) {
            if (!(element instanceof LayoutElement)) {
                Control control = show(element);
                // For each non-layout element, the root view is VISIBLE exactly when the element
                // reports itself visible; the element id labels any failure.
                assertEquals(element.getId(), element.isVisible(), control.getRootView().getVisibility() == View.VISIBLE);
            }
        }
        // txtHidden is GONE rather than INVISIBLE, so it takes up no space on the page.
        assertEquals(View.GONE, element("txtHidden").getControl().getRootView().getVisibility());
    }

    @Test
    public void textBoxesShowTheirItemsTakeTypedValuesAndReportAMandatoryItemLeftEmpty() throws Exception {
        StringFormItem customer = item("Customer");
        customer.setValue("Acme Ltd");
        EditText editor = show(element("txtCustomer")).getRootView().findViewById(R.id.textbox_editor);
        // The value set on the item before show is what the editor shows.
        assertEquals("Acme Ltd", editor.getText().toString());
        editor.setText("Bolt & Co");
        // Waits until the typed text has reached the item instead of asserting at once.
        SignIn.waitFor(() -> "Bolt & Co".equals(customer.getValue()));

        EditText visitors = show(element("txtVisitors")).getRootView().findViewById(R.id.textbox_editor);
        visitors.setText("12");
        // Visitors is an integer item, so the typed 12 is stored as the Integer 12.
        SignIn.waitFor(() -> Integer.valueOf(12).equals(((IntegerFormItem) item("Visitors")).getValue()));

        editor.setText("");
        visitors.setText("twelve");
        List<ValidationError> errors = new ArrayList<>();
        SignIn.waitFor(() -> {
            // Cleared on each try so that the list holds exactly this round's errors: one for the
            // empty mandatory Customer and one for the non-number Visitors, in validation order.
            errors.clear();
            element("txtCustomer").validate(errors);
            element("txtVisitors").validate(errors);
            return errors.size() == 2;
        });
        assertEquals("Customer", errors.get(0).getFieldName());
        assertEquals("Visitors", errors.get(1).getFieldName());
        // The message quotes the typed text as entered.
        assertEquals("\"twelve\" is not a whole number", errors.get(1).getMessage());
    }

    @Test
    public void choicesShowTheSelectedOptionsAndTakeTheOnesPicked() throws Exception {
        OptionsFormItem rating = item("Rating");
        rating.setValue("Fair");
        Spinner spinner = show(element("cboRating")).getRootView().findViewById(R.id.spinner);
        // The spinner shows the ListItem whose value equals the item's value.
        assertEquals("Fair", ((com.renvaro.business.forms.ListItem) spinner.getSelectedItem()).getValue());
        // Position 2 holds the option whose value is Poor.
        spinner.setSelection(2);
        SignIn.waitFor(() -> "Poor".equals(rating.getValue()));

        assertEquals(2, ((Spinner) show(element("cboSite")).getRootView().findViewById(R.id.spinner)).getCount());

        OptionsFormItem checks = item("Checks");
        // Several selected values are joined with a vertical bar; this sets two of them.
        checks.setValue("Valves|Filters");
        MultiOptionListControl list = show(element("radChecks"));
        assertEquals(Arrays.asList("Valves", "Filters"), list.getSelectedItemValues());
        // Clicking the second option button adds a third selected value.
        find(list.getRootView(), CompoundButton.class, new ArrayList<CompoundButton>()).get(1).performClick();
        SignIn.waitFor(() -> checks.getSelectedValues().size() == 3);
    }

    @Test
    public void dateAndTimePickersKeepThePartTheyDoNotShow() throws Exception {
        DateTimeFormItem visit = item("VisitDate");
        visit.setValue(DateTime.parse("2026-12-01T10:30:00Z"));
        DateControl date = show(element("dtVisit"));
        date.setValue(DateTime.parse("2026-12-24T00:00:00"));
        // Setting only the date keeps the item's time of day: the day becomes 24 and the hour
        // stays 10.
        SignIn.waitFor(() -> visit.getValue().getDayOfMonth() == 24 && visit.getValue().getHourOfDay() == 10);

        DateTimeFormItem arrival = item("Arrival");
        arrival.setValue(DateTime.parse("2026-12-01T10:30:00Z"));
        TimeControl time = show(element("tmArrival"));
        // The time control shows the item's time of day.
        assertEquals(new LocalTime(10, 30), time.getValue());
        time.setValue(new LocalTime(14, 5));
        // Setting 14:05 changes only the time, so the item keeps day 1.
        SignIn.waitFor(() -> arrival.getValue().getMinuteOfHour() == 5 && arrival.getValue().getDayOfMonth() == 1);
    }

    @Test
    public void aSubFormsElementsAreBoundToTheGroupBeingEdited() throws Exception {
        GroupFormItem parts = item("Parts");
        ItemGroup group = parts.createItemGroup();
        ((StringFormItem) group.getFormItem("PartNo")).setValue("P-100");
        FormElement partNo = parts.getGroup().getRootBranch().getFirstBlock().getElements().get(0);

        // startGroup binds the sub-form's element to this group, so the control shows and writes
        // the group's PartNo instead of the template's.
        parts.getGroup().startGroup(group);
        EditText editor = show(partNo).getRootView().findViewById(R.id.textbox_editor);
        assertEquals("P-100", editor.getText().toString());
        editor.setText("P-200");
        SignIn.waitFor(() -> "P-200".equals(((StringFormItem) group.getFormItem("PartNo")).getValue()));
        // After release the element is bound to the template item again.
        parts.getGroup().release();
        assertSame(parts.getTemplateItems().get(0), ((ItemElement) partNo).getItem());

        ((IntegerFormItem) group.getFormItem("Quantity")).setValue(2);
        parts.add(group);
        ViewGroup rows = show(element("grpParts")).getRootView().findViewById(R.id.group_data_grid);
        // The group list's first cell joins the display items' values with a comma, so P-200 and 2
        // give P-200,2.
        assertEquals("P-200,2", ((TextView) ((ViewGroup) rows.getChildAt(0)).getChildAt(0)).getText().toString());

        GroupDataGridControl grid = show(element("gridParts"));
        // The grid takes its display names and column header text from the form definition.
        assertEquals(Arrays.asList("PartNo", "Quantity"), grid.getDisplayFormItemNames());
        assertEquals("Part number", grid.getDisplayColumns().get(0).getHeaderText());
    }

    @Test
    public void photoAndSignatureGoIntoTheirItemsAndAnEmptyMandatorySignatureIsReported() throws Exception {
        ImageControl photo = show(element("imgPhoto"));
        Bitmap bitmap = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
        photo.setImage(bitmap);
        element("imgPhoto").saveValue();
        // saveValue puts the control's bitmap into the item as the very same instance.
        assertSame(bitmap, ((ImageFormItem) item("Photo")).getValue());

        show(element("sigCustomer"));
        List<ValidationError> errors = new ArrayList<>();
        element("sigCustomer").validate(errors);
        // An empty mandatory signature gives an error that names the field by its caption; one
        // started stroke is enough to clear it.
        assertEquals("Customer signature", errors.get(0).getFieldName());
        ((SignatureFormItem) item("CustomerSignature")).getSignature().startStroke(1, 1);
        errors.clear();
        element("sigCustomer").validate(errors);
        assertTrue(errors.isEmpty());
    }

    @Test
    public void locationPickerShowsItsItemsAndWritesAPickedPointIntoThem() throws Exception {
        DecimalFormItem latitude = item("Latitude");
        DecimalFormItem longitude = item("Longitude");
        latitude.setValue(51.5);
        longitude.setValue(-0.12);
        LocationPickerControl control = show(element("gpsSite"));
        assertEquals(51.5, control.getLatitude(), 0);
        assertEquals("Here", ((Button) control.getRootView().findViewById(R.id.button_here)).getText().toString());
        // Request code 1 with latitude and longitude extras, as the map returns them; both values
        // are written into the items.
        control.onActivityResult(1, Activity.RESULT_OK, new Intent().putExtra("Latitude", 55.95).putExtra("Longitude", -3.19));
        SignIn.waitFor(() -> Double.valueOf(55.95).equals(latitude.getValue()) && Double.valueOf(-3.19).equals(longitude.getValue()));
    }

    @Test
    public void buttonsRecordTheTimeDialJumpToTheirBranchAndShowTheRequestOutcome() throws Exception {
        ((Button) show(element("btnDeparted")).getRootView().findViewById(R.id.button_button)).performClick();
        // Pressing the button records a time into Departed.
        assertTrue(((DateTimeFormItem) item("Departed")).getValue() != null);

        ((Button) show(element("btnCall")).getRootView().findViewById(R.id.button_button)).performClick();
        // The call button dials the number from the definition, with its space percent-encoded in
        // the tel URI.
        assertEquals("tel:01234%20567890", shadowOf(fragment.getActivity()).getNextStartedActivity().getDataString());

        final List<String> jumps = new ArrayList<>();
        BranchButtonControl branch = show(element("btnHazard"));
        // A dynamic proxy records each renderer call as its method name and first argument, so the
        // list shows exactly which calls the click made.
        branch.setRenderer((ControlRenderer) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{ControlRenderer.class},
                (proxy, method, args) -> {
                    jumps.add(method.getName() + " " + args[0]);
                    return null;
                }));
        ((Button) branch.getRootView().findViewById(R.id.button_button)).performClick();
        assertEquals(Collections.singletonList("jumpTo HazardReport"), jumps);

        ButtonControl request = show(element("btnLookup"));
        // Before a send the button shows its own caption; after a send marked failed, and an idle,
        // it shows the failure text.
        assertEquals("Look up address", request.getText());
        RequestFormItem lookup = item("Lookup");
        lookup.setSentAt(DateTime.now());
        lookup.setSucceeded(false);
        idle();
        assertEquals("Lookup failed", request.getText());
        // A retry's answer echoes the data sent, with the earlier failure in it
        String sent = form.getFormData();
        // The data is captured while the request is marked failed, then the item is marked
        // succeeded; processing that echo must leave it succeeded.
        lookup.setSucceeded(true);
        form.processResponse(new ResponseData(sent, MessageFormat.Xml));
        assertTrue(lookup.isSucceeded());
    }

    @Test
    public void layoutElementsBreakThePageWithoutAControlAndCaptionsComeInTheDevicesLanguage() throws Exception {
        // Break elements are layout elements with a layout type and no control type, so show is
        // never called for them.
        assertEquals(LayoutType.PageBreak, ((LayoutElement) element("break1")).getLayoutType());
        assertEquals(LayoutType.ColumnBreak, ((LayoutElement) element("column1")).getLayoutType());
        assertNull(element("break1").getControlType());

        Locale original = Locale.getDefault();
        // The form is loaded again under a French default so that captions are read in that
        // language; finally restores the default so later tests run under the original locale.
        Locale.setDefault(Locale.FRENCH);
        try {
            form.load();
            LabelControl label = show(element("lblIntro"));
            assertEquals("Rapport de service", label.getLabelView().getText().toString());
        } finally {
            Locale.setDefault(original);
        }
    }

    /** The device's geocoder: it knows one address and, as Android's may, answers null for any other. */
    @Implements(Geocoder.class)
    public static class OneAddressGeocoder {
        /**
         * Robolectric runs this in place of Geocoder.getFromLocationName while the shadow is
         * configured; maxResults is ignored, and only an exact match of the name gives the single
         * UK address.
         */
        @Implementation
        protected List<Address> getFromLocationName(String name, int maxResults) {
            Address address = new Address(Locale.UK);
            address.setLatitude(53.8);
            address.setLongitude(-1.55);
            return name.equals("1 High Street, Leeds") ? Collections.singletonList(address) : null;
        }
    }

    /** A location picker whose home is the address given, on the example form's first page. */
    private LocationPickerFormElement locationPicker(String address, String items) throws Exception {
        // A new element on the first block, loaded from an Element written as text: the address
        // given is the first line, Leeds the second, and the current-location button is off.
        LocationPickerFormElement element = new LocationPickerFormElement(form.getStructure().getRootBranch().getFirstBlock());
        element.load(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(
                "<Element type=\"LocationPicker\" id=\"gpsHome\"><Property name=\"predefinedAddress1\" value=\"" + address + "\"/>"
                        + "<Property name=\"predefinedAddress2\" value=\"Leeds\"/><Property name=\"showCurrentLocationButton\" value=\"false\"/>"
                        + items + "</Element>"))).getDocumentElement());
        return element;
    }

    @Test
    @Config(shadows = OneAddressGeocoder.class)
    public void aLocationPickerShowsItsHomeWhenTheItemsHoldItOrItHasOneItemAndKeepsTheItemsForAnUnknownHome() throws Exception {
        DecimalFormItem latitude = item("Latitude");
        DecimalFormItem longitude = item("Longitude");
        latitude.setValue(53.8);
        longitude.setValue(-1.55);
        String both = "<Property name=\"latitudeItem\" value=\"Latitude\"/><Property name=\"longitudeItem\" value=\"Longitude\"/>";
        LocationPickerFormElement home = locationPicker("1 High Street", both);
        LocationPickerControl control = show(home);
        // Both items already hold the home's point, so the control shows it.
        assertEquals(Double.valueOf(53.8), control.getLatitude());
        // The page is left before the item's change reaches the control
        latitude.setValue(51.5);
        // Hiding and clearing the control before idle means the posted latitude change arrives
        // when no control is bound to the element.
        home.hide();
        home.clearControl();
        idle();

        // With only a longitude item, set to 0.5, showing writes the home's longitude, -1.55, into
        // it.
        longitude.setValue(0.5);
        show(locationPicker("1 High Street", "<Property name=\"longitudeItem\" value=\"Longitude\"/>"));
        SignIn.waitFor(() -> Double.valueOf(-1.55).equals(longitude.getValue()));

        // A home the geocoder does not know leaves the items' point shown
        assertEquals(Double.valueOf(51.5), ((LocationPickerControl) show(locationPicker("2 Low Road", both))).getLatitude());
    }
}
