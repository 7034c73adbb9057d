/*
 * Checks three decision rules in isolation, with the telephony shadow supplying the network and
 * SIM values. The rules are CurrentCountryUtil's new-country test, Util's SIM-switch test, and how
 * PrefsUtil applies forced settings.
 */
package com.mellator.common.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.mellator.AppTest;
import com.mellator.common.model.Country;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;

/** The rules the background jobs decide by. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundRulesTest extends AppTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final TelephonyManager phone = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

    /**
     * Sets the network operator and ISO code, then asks whether they make a new country.
     */
    private boolean newCountry(String networkOperator, String iso) {
        shadowOf(phone).setNetworkOperator(networkOperator);
        shadowOf(phone).setNetworkCountryIso(iso);
        return new CurrentCountryUtil(context).isNewCountry();
    }

    @Test
    public void aCountryIsNewWhenAValidMccOrIsoCodeDiffers() {
        // Nothing is stored yet, so a valid network counts as new.
        assertTrue(newCountry("24001", "se"));
        PrefsUtil.setCountry(context, new Country("240", "se"));
        assertFalse(newCountry("24001", "se"));
        assertTrue(newCountry("24001", "fi"));
        // Operator "24401" has country code 244, which differs from the stored 240.
        assertTrue(newCountry("24401", "se"));
        // Empty network values do not count as new.
        assertFalse(newCountry("", ""));
        // A three-letter ISO code is not taken as a different country when the country code
        // matches.
        assertFalse(newCountry("24001", "swe"));
    }

    @Test
    public void aSimCardIsSwitchedWhenItsSerialDiffersFromTheStoredOne() {
        PrefsUtil.setSimCard(context, "111");
        shadowOf(phone).setSimSerialNumber("111");
        assertFalse(Util.hasSwitchedSimCard(context));
        shadowOf(phone).setSimSerialNumber("222");
        assertTrue(Util.hasSwitchedSimCard(context));
        // A null serial does not count as a switch.
        shadowOf(phone).setSimSerialNumber(null);
        assertFalse(Util.hasSwitchedSimCard(context));
    }

    @Test
    public void forcedLocationAccuracyIsRegionOnlyForRegion() {
        HashMap<String, String> forced = new HashMap<>();
        forced.put("LocationUpdateAccuracy", "Region");
        forced.put("Other", "x");
        PrefsUtil.handleForceSettings(context, forced);
        assertTrue(PrefsUtil.reportOnlyRegion(context));
        // The value is matched case-sensitively: lowercase "region" switches region-only reporting
        // back off.
        forced.put("LocationUpdateAccuracy", "region");
        PrefsUtil.handleForceSettings(context, forced);
        assertFalse(PrefsUtil.reportOnlyRegion(context));
    }
}
