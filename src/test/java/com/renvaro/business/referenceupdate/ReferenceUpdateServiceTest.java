/*
 * Checks that signing in starts a reference data update that downloads every file in
 * stubs/server/data/reference, reports its progress and its result to two listeners, and leaves
 * FormCache rebuilt from the new files. Both listeners are added before the sign-in so that the
 * first progress event is not missed, and the test waits until the Application reports ready
 * before reading what they collected. A second update right after must find nothing new.
 */
package com.renvaro.business.referenceupdate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.renvaro.business.FormCache;
import com.renvaro.business.FormInfo;
import com.renvaro.common.ValueEvent;
import com.renvaro.core.FileLocator;
import com.renvaro.selfservice.Application;
import com.renvaro.testing.SignIn;
import com.renvaro.testing.StandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class ReferenceUpdateServiceTest {

    private StandIn standIn;

    @Before
    public void setUp() throws Exception {
        // Each test gets its own StandIn, ended again in tearDown.
        standIn = StandIn.start();
    }

    @After
    public void tearDown() {
        standIn.end();
    }

    @Test
    public void signingInBringsTheReferenceDataDownAndTheCatalogueReadsIt() throws Exception {
        final List<UpdateProgress> progress = new ArrayList<>();
        final List<UpdateResult> results = new ArrayList<>();
        ReferenceUpdateService service = Application.getReferenceUpdateService();
        service.addListener(new DataUpdateListener() {
            @Override
            public void onDataUpdate(ValueEvent<UpdateProgress> event) {
                progress.add(event.getValue());
            }
        });
        service.addListener(new UpdateFinishedListener() {
            @Override
            public void onUpdateFinished(UpdateResult result) {
                results.add(result);
            }
        });

        SignIn.as("alice", "Field2024");
        SignIn.waitFor(() -> Application.getInstance().isReady());

        // each item of the stand-in's reference data (forms and the menu layout), counted from
        // "started" to done
        Integer items = new File("stubs/server/data/reference").list().length;
        // The first event carries no current count yet but already the total, which must equal the
        // number of served files; the last event's current count must reach that total.
        assertNull(progress.get(0).getCurrent());
        assertEquals(items, progress.get(0).getTotal());
        assertEquals(items, progress.get(progress.size() - 1).getCurrent());
        assertEquals(UpdateResult.Updated, results.get(0));
        // The downloaded form's file is recorded at version 1.
        assertEquals("1", FileLocator.getFileVersion("7414dd6d-143c-463a-8523-bedf2a8c3536.form"));
        assertTrue(FileLocator.fileExists("MenuLayout.xml"));
        // update() returns its result directly, and run right after the download it finds every
        // held item current, so it reports NoChanges.
        assertEquals(UpdateResult.NoChanges, service.update());

        // the catalogue was rebuilt from the new files, with alice's access
        SignIn.waitFor(() -> formNamed("Equipment check") != null);
        // Access is per form for the signed-in user: Site visit may be opened, Delivery receipt
        // may not.
        assertTrue(formNamed("Site visit").getCanAccess());
        assertFalse(formNamed("Delivery receipt").getCanAccess());
        // The cache must also resolve name to id and id to name for the rebuilt forms.
        assertEquals(UUID.fromString("7414dd6d-143c-463a-8523-bedf2a8c3536"),
                FormCache.getInstance().getFormByName("Equipment check").getId());
        assertEquals("Site visit", FormCache.getInstance().getFormName(UUID.fromString("342a2949-0cb0-49e6-a09e-ddc763803c8b")));
    }

    /**
     * Linear search of all form details by name, giving null where none matches, so that waitFor
     * can poll it until the catalogue holds the form.
     */
    private static FormInfo formNamed(String name) {
        try {
            for (FormInfo info : FormCache.getInstance().getAllFormDetails()) {
                if (name.equals(info.getName())) {
                    return info;
                }
            }
            return null;
        } catch (Exception e) {
            // Any exception from the cache becomes an AssertionError, which fails the test without
            // making each caller declare it.
            throw new AssertionError(e);
        }
    }
}
