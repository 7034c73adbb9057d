/*
 * Drives the emergency screen from a fixed GPS position, with the FixedGeocoder shadow answering
 * the address lookup. The test waits until the address row appears, then checks the service names
 * and the 911 number. Clicking a number must open the dialler with that number. It then switches
 * the country to SE, through both the preference and a REGION_CHANGED broadcast, and expects the
 * list to reload with 112.
 */
package com.mellator.safeture.ui.emergency;

import static com.mellator.TestSupport.awaitFragment;
import static com.mellator.TestSupport.fix;
import static com.mellator.TestSupport.idleUntil;
import static com.mellator.TestSupport.mainScreen;
import static com.mellator.TestSupport.navigate;
import static com.mellator.TestSupport.runFor;
import static com.mellator.TestSupport.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ListView;

import com.mellator.AppTest;
import com.mellator.FixedGeocoder;
import com.mellator.common.ApplicationState;
import com.mellator.common.model.Country;
import com.mellator.common.util.PrefsUtil;
import com.mellator.safeture.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = FixedGeocoder.class)
public class EmergencyTest extends AppTest {

    @Test
    public void numbersOfTheCountryYouAreInAreDialled() {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // GPS is enabled and a last known fix is set before the screen opens, so the fragment can
        // get a position as soon as it starts.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 59.33, 18.06, 20));
        Activity main = mainScreen();
        navigate(main, R.id.emergency);
        awaitFragment(main, R.id.frame, EmergencyFragment.class);
        ListView list = main.findViewById(android.R.id.list);
        // The list fills asynchronously, so each poll rebuilds the child views before reading
        // them. The address row is FixedGeocoder.STREET followed by a newline.
        idleUntil(() -> {
            shadowOf(list).populateItems();
            return texts(list).contains(FixedGeocoder.STREET + "\n");
        });
        // The list texts are the failure message, so a failed run shows what the list held.
        assertTrue(texts(list).toString(), texts(list).containsAll(java.util.Arrays.asList("Ambulance", "Police", "Fire", "911")));

        // Row 4 is taken to be the 911 row, and the dial assertions below depend on that.
        list.performItemClick(list.getChildAt(4), 4, 4);
        Intent dial = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:911", dial.getDataString());

        // The stored country and the broadcast's region key must agree. runFor(100) gives the
        // receiver time to reload the list before the rows are rebuilt.
        PrefsUtil.setCountry(main, new Country("240", "SE"));
        LocalBroadcastManager.getInstance(main).sendBroadcast(
                new Intent(ApplicationState.REGION_CHANGED).putExtra("com.mellator.common.EXTRA_REGION_KEY", "SE"));
        runFor(100);
        shadowOf(list).populateItems();
        assertTrue(texts(list).contains("112"));
    }
}
