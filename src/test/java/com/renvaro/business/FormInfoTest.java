package com.renvaro.business;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.renvaro.android.app.AndroidContext;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class FormInfoTest {

    @Before
    public void setUp() {
        AndroidContext.setContext(RuntimeEnvironment.getApplication());
    }

    @Test
    public void formListSurvivesItsJsonRoundTrip() throws Exception {
        FormInfo inspection = new FormInfo();
        inspection.setId(UUID.randomUUID());
        inspection.setName("Inspection");
        inspection.setCategory("Site");
        inspection.setCanAccess(true);
        inspection.setFilenameVersion("3");
        inspection.setFile(new File("/data/inspection.form"));
        FormInfo blank = new FormInfo();
        blank.setName("Blank");
        blank.setCategory("");
        blank.setFilenameVersion("1");
        blank.setFile(new File("/data/blank.form"));

        List<FormInfo> back = FormInfo.fromJsonList(FormInfo.toJsonList(Arrays.asList(inspection, blank)));

        assertEquals(2, back.size());
        assertEquals(inspection.getId(), back.get(0).getId());
        assertEquals("Inspection", back.get(0).getName());
        assertEquals("Site", back.get(0).getCategory());
        assertTrue(back.get(0).getCanAccess());
        assertEquals("3", back.get(0).getFilenameVersion());
        assertEquals(new File("/data/inspection.form"), back.get(0).getFile());
        assertEquals(new UUID(0, 0), back.get(1).getId());
        assertFalse(back.get(1).getCanAccess());
    }
}
