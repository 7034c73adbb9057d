/*
 * Checks that resource ids from the R class read the values in the app's resources: a string as it
 * stands, a string parsed as a number, and the length of a string array.
 */
package com.mellator.common;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.robolectric.RuntimeEnvironment;

import com.mellator.AppTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest extends AppTest {

    @Test
    public void committedResourceIdsReadTheValuesInRes() {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals("/gws", app.getString(R.string.path));
        // The string must parse as a whole number; a value such as "60.0" would throw here.
        assertEquals(60, Long.parseLong(app.getString(R.string.interval_country_change)));
        assertEquals(2, app.getResources().getStringArray(R.array.location_reporting_interval).length);
    }
}
