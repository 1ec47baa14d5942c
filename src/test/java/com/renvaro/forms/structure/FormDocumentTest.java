/*
 * Robolectric tests of FormDocument built from reference definitions in
 * stubs/server/data/reference, each read through open() after setUp has initialised the forms
 * layer. The tests cover the loaded branch and block structure, how a block reports and resolves
 * its next block, how item values survive a round trip (getData on one document, setData on a
 * second copy), how bad values in form data are refused, and how an item group's edits are
 * committed or rolled back. Round-trip tests compare two separately opened documents, so nothing
 * is shared between them except the data string.
 */
package com.renvaro.forms.structure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.renvaro.business.forms.exceptions.InvalidBlockNameException;
import com.renvaro.business.forms.exceptions.InvalidTaskXmlException;
import com.renvaro.business.forms.exceptions.InvalidValueException;
import com.renvaro.common.CollectionChangedEvent;
import com.renvaro.forms.FormsInitializer;
import com.renvaro.forms.events.CollectionChangedListener;
import com.renvaro.forms.events.FormItemValueChangedListener;
import com.renvaro.forms.events.TextListener;
import com.renvaro.forms.events.UpdateListener;
import com.renvaro.forms.formitems.DecimalFormItem;
import com.renvaro.forms.formitems.GroupFormItem;
import com.renvaro.forms.formitems.StringFormItem;
import com.renvaro.selfservice.FormDefinitionLoader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FormDocumentTest {

    /**
     * Base names of the reference definition files; open() appends ".form" and reads them relative
     * to the working directory.
     */
    private static final String SiteVisit = "342a2949-0cb0-49e6-a09e-ddc763803c8b";
    private static final String EquipmentCheck = "7414dd6d-143c-463a-8523-bedf2a8c3536";

    @Before
    public void setUp() {
        // Runs before every test, so open() is only ever called after the forms layer has been
        // initialised with the com.renvaro.forms.formelements package.
        FormsInitializer.initialize(RuntimeEnvironment.getApplication(), Collections.singletonList("com.renvaro.forms.formelements"));
    }

    /**
     * The loader's result is cast to FormDocument and load() is called before returning; the tests
     * then read getStructure() and getFormItem() straight away, so they expect a loaded document.
     * Tests call this twice to get a second document to feed data into.
     */
    private static FormDocument open(String formId) throws Exception {
        FormDocument form = (FormDocument) new FormDefinitionLoader()
                .loadFormDefinition(new File("stubs/server/data/reference/" + formId + ".form"));
        form.load();
        return form;
    }

    @Test
    public void exampleFormLoadsIntoBranchesBlocksAndItems() throws Exception {
        FormDocument form = open(SiteVisit);

        assertEquals("Site visit", form.getName());
        assertEquals(1, form.getVersion());
        assertTrue(form.hasCompletionMessage());
        Branch main = form.getStructure().getRootBranch();
        assertEquals("Main", main.getName());
        // The root branch counts as at the end, while the child branch HazardReport does not.
        assertTrue(main.isAtEnd());
        Block start = main.getFirstBlock();
        assertEquals("Start", start.getName());
        Block readings = start.getNextBlock();
        assertEquals("Readings", readings.getName());
        // The last block on the main branch names "[End]" as its next block instead of another
        // block.
        assertEquals("[End]", readings.getNextBlockName());
        Branch hazard = main.findChildBranch("HazardReport");
        // A lookup from the root's children and a lookup across the whole structure must give back
        // the very same Branch instance.
        assertSame(hazard, form.getStructure().findBranch("HazardReport"));
        assertSame(main, hazard.getParent());
        assertFalse(hazard.isAtEnd());
        assertEquals("Hazard", hazard.getFirstBlock().getName());
        // A block's container is the document itself, not its branch.
        assertSame(form, start.getContainer());
        assertTrue(((StringFormItem) form.getFormItem("SiteName")).isMandatory());
        assertTrue(form.getFormItem("Temperature") instanceof DecimalFormItem);
    }

    @Test
    public void blockTellsItsNextBlockChangesAndRefusesUnknownNames() throws Exception {
        Block start = open(SiteVisit).getStructure().getRootBranch().getFirstBlock();
        final List<String> heard = new ArrayList<>();
        start.registerNextBlockChangedListener(new TextListener() {
            @Override
            public void onTextChanged(String text) {
                heard.add(text);
            }
        });

        // The new name is stored and announced to the listener even though no block on the branch
        // has it. The error only shows on lookup, and the two lookups fail differently:
        // Block.getNextBlock throws InvalidBlockNameException, while Branch.getBlock throws
        // IllegalArgumentException.
        start.setNextBlockName("Missing");

        assertEquals("Missing", heard.get(0));
        try {
            start.getNextBlock();
            fail();
        } catch (InvalidBlockNameException expected) {
        }
        try {
            start.getBranch().getBlock("Missing");
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void valuesGoOutAsFormDataAndLoadBackIn() throws Exception {
        FormDocument form = open(SiteVisit);
        final List<Object> changes = new ArrayList<>();
        StringFormItem site = (StringFormItem) form.getFormItem("SiteName");
        // Registered before setValue, so changes.get(0) is the value set on the next line.
        site.registerFormItemValueChangedListener(new FormItemValueChangedListener() {
            @Override
            public void onFormItemValueChanged(FormItem sender, Object value) {
                changes.add(value);
            }
        });
        site.setValue("North yard");
        ((DecimalFormItem) form.getFormItem("Temperature")).setValue(21.5);

        FormDocument reopened = open(SiteVisit);
        // The data string from the first document is the only link to the reopened one, so the
        // asserts below prove the values travelled through form data.
        reopened.setData(form.getData());

        assertEquals("North yard", changes.get(0));
        assertEquals("North yard", ((StringFormItem) reopened.getFormItem("SiteName")).getValue());
        assertEquals(21.5, ((DecimalFormItem) reopened.getFormItem("Temperature")).getValue(), 0);
        // Hazard was never set, so it comes back null after the round trip. The mandatory flag
        // checked next comes from the definition, not the data.
        assertNull(((StringFormItem) reopened.getFormItem("Hazard")).getValue());
        assertTrue(((StringFormItem) reopened.getFormItem("SiteName")).isMandatory());
    }

    @Test
    public void unreadableValuesAreRefused() throws Exception {
        FormDocument form = open(SiteVisit);
        // The inner Value element is XML-escaped, so it arrives as the text of the outer Value
        // with type "task", and the document parses that text as task XML.
        String link = "&lt;Value status=\"Completed\" taskId=\"" + SiteVisit + "\"/&gt;";
        // Data naming only Hazard is accepted, so setData does not need every item to be present.
        form.setData("<FormData><Item name=\"Hazard\"><Value type=\"task\">" + link + "</Value></Item></FormData>");
        assertTrue(((StringFormItem) form.getFormItem("Hazard")).getValue().contains("Completed"));
        try {
            // A task-typed value whose text is not task XML throws InvalidTaskXmlException.
            form.setData("<FormData><Item name=\"Hazard\"><Value type=\"task\">no task</Value></Item></FormData>");
            fail();
        } catch (InvalidTaskXmlException expected) {
        }
        try {
            // Temperature is a decimal item, so the text "warm" throws InvalidValueException.
            form.setData("<FormData><Item name=\"Temperature\"><Value>warm</Value></Item></FormData>");
            fail();
        } catch (InvalidValueException expected) {
        }
    }

    @Test
    public void itemGroupEditIsCompletedOrCancelled() throws Exception {
        FormDocument form = open(EquipmentCheck);
        GroupFormItem equipment = (GroupFormItem) form.getFormItem("Equipment");
        final List<CollectionChangedEvent> added = new ArrayList<>();
        equipment.registerCollectionChangedListener(new CollectionChangedListener() {
            @Override
            public void onCollectionChanged(CollectionChangedEvent e) {
                added.add(e);
            }
        });
        final List<Object> updated = new ArrayList<>();
        // createItemGroup gives a group that is not yet in the collection; it only joins on
        // equipment.add, which raises the collection event at index 0.
        ItemGroup pump = equipment.createItemGroup();
        pump.addUpdateListener(new UpdateListener() {
            @Override
            public void onUpdated(Object sender) {
                updated.add(sender);
            }
        });
        StringFormItem tag = (StringFormItem) pump.getFormItem("Tag");

        pump.beginEditing();
        tag.setValue("P-1");
        // The first edit is completed, so "P-1" becomes the committed value.
        pump.completeEditing();
        equipment.add(pump);
        pump.beginEditing();
        tag.setValue("P-2");
        ((DecimalFormItem) pump.getFormItem("Hours")).setValue(3.0);
        // Cancelling rolls back to the state at the last beginEditing: Tag returns to "P-1", and
        // Hours, which was never committed, returns to null.
        pump.cancelEditing();

        assertEquals("P-1", tag.getValue());
        assertNull(((DecimalFormItem) pump.getFormItem("Hours")).getValue());
        assertSame(pump, updated.get(0));
        assertSame(pump, added.get(0).getItems()[0]);
        assertEquals(0, added.get(0).getIndex());
        // Editing a created group leaves the template items untouched, so the first template item
        // is still null.
        assertNull(((StringFormItem) equipment.getTemplateItems().get(0)).getValue());

        FormDocument reopened = open(EquipmentCheck);
        reopened.setData(form.getData());
        GroupFormItem reloaded = (GroupFormItem) reopened.getFormItem("Equipment");
        ItemGroup group = reloaded.getItemGroups().get(0);
        assertEquals(pump.getKey(), group.getKey());
        assertEquals("P-1", ((StringFormItem) group.getFormItem("Tag")).getValue());
        // Keys read back from data are taken into account, so a group created after the reload
        // gets a key above the loaded one.
        assertTrue(reloaded.createItemGroup().getKey() > group.getKey());
        reloaded.getGroup().startGroup(group);
        // After startGroup, the group container hands out the group's own item instances, not
        // copies.
        assertSame(group.getFormItem("Tag"), reloaded.getGroup().getContainer().getFormItem("Tag"));
    }
}
