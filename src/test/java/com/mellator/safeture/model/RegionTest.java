/*
 * Checks how Region loads and looks up region data. The first test hands it a JSON object with two
 * regions and checks lookups by ISO code. The second clears the data, writes the same JSON to the
 * app's private regioninfo.json file, and expects the next lookup to read that file. Each test
 * ends with invalidateData(), so no region data is left loaded for later tests.
 */
package com.mellator.safeture.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.mellator.AppTest;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class RegionTest extends AppTest {

    /**
     * Holds two regions: SE with regionId 2 and GB with regionId 3. The "Description" key is
     * capitalised, and getRegionNameByISO is expected to return its value.
     */
    private static final String INFO = "{\"md5\":\"x\",\"regions\":[{\"regionId\":\"2\",\"isoCode2\":\"SE\",\"Description\":\"Sweden\"},"
            + "{\"regionId\":\"3\",\"isoCode2\":\"GB\",\"Description\":\"United Kingdom\"}]}";

    @Test
    public void regionsAreFoundByIsoCodeInAnyCase() throws Exception {
        Region region = Region.getInstance(RuntimeEnvironment.getApplication());
        region.invalidateData(new JSONObject(INFO));
        assertTrue(region.hasRegionData());
        // The lowercase "se" still finds Sweden, so a lookup must not depend on the case of the
        // ISO code.
        assertEquals("2", region.getRegionByISO("se").getString("regionId"));
        assertEquals("United Kingdom", region.getRegionNameByISO("GB"));
        // An unknown code gives an empty JSON object of length 0, not null, while the name lookup
        // for the same code gives null.
        assertEquals(0, region.getRegionByISO("US").length());
        assertNull(region.getRegionNameByISO("US"));
        assertEquals(2, region.getRegions().size());
        region.invalidateData();
    }

    @Test
    public void invalidatedDataIsReadAgainFromTheStoredFile() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Region region = Region.getInstance(context);
        region.invalidateData();
        assertFalse(region.hasRegionData());

        // try-with-resources closes the file before the lookup on the next line reads it.
        try (FileOutputStream out = context.openFileOutput("regioninfo.json", Context.MODE_PRIVATE)) {
            out.write(INFO.getBytes("UTF-8"));
        }
        assertEquals("Sweden", region.getRegionNameByISO("se"));
        region.invalidateData();
    }
}
