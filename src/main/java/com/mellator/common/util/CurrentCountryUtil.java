/*
 * Detects a change of the network's country and records it. The constructor reads the network MCC
 * and ISO code once. isNewCountry compares that snapshot with the country stored in preferences.
 * updateCountryInfo stores the snapshot and announces it with a local REGION_CHANGED broadcast.
 * isNewCountry has to run first, because updateCountryInfo overwrites the stored country that the
 * comparison reads.
 */
package com.mellator.common.util;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.mellator.common.ApplicationState;
import com.mellator.common.SafetureApplication;
import com.mellator.common.model.Country;
import com.google.code.microlog4android.Logger;

import java.util.Locale;

public class CurrentCountryUtil {
    private static final String TAG = "CurrentCountryUtil";

    private Context context;
    private String newMcc;
    private String newNetIsoCode;
    private Logger logger;

    public CurrentCountryUtil(Context context) {
        this.context = context;

        // Snapshot taken once here; network changes after construction are not seen by this
        // instance.
        newMcc = PhoneStatusUtil.getNetMcc(context);
        newNetIsoCode = PhoneStatusUtil.getNetIsoCode(context);

        logger = ((SafetureApplication) context.getApplicationContext()).getLogger();
    }

    /**
     * An invalid MCC or ISO code is skipped rather than counted as a change, so with no network
     * (both values empty) the result is false. For example, stored 240/se against new 242/no gives
     * true, while stored 240/se against new empty/se gives false.
     */
    public boolean isNewCountry() {
        boolean result = false;
        boolean mccChanged = false;
        boolean isoCodeChanged = false;

        if (isMccValid(newMcc)) {
            mccChanged = hasMccChanged(newMcc);
        }

        if (isIsoCodeValid(newNetIsoCode)) {
            isoCodeChanged = hasIsoCodeChanged(newNetIsoCode);
        }

        if (mccChanged || isoCodeChanged) {
            result = true;
        }

        logger.debug(TAG + " - isNewCountry - result = " + result + " newMcc='" + newMcc + "' newIsoCode:'" + newNetIsoCode + "'");
        return result;
    }

    public void updateCountryInfo() {
        logger.debug(TAG + " - updateCountryInfo");

        // Fall back to the locale's country when no network ISO code is available
        if (newNetIsoCode == null || newNetIsoCode.length() == 0) {
            newNetIsoCode = Locale.getDefault().getCountry();
        }

        // The MCC is stored even when it is empty or invalid, and the same Country object is
        // written as both the current and the custom country.
        Country country = new Country(newMcc, newNetIsoCode);
        PrefsUtil.setCountry(context, country);
        PrefsUtil.setCustomCountry(context, country);

        Intent intent = new Intent();
        intent.setPackage(context.getPackageName());
        intent.setAction(ApplicationState.REGION_CHANGED);
        // The extra carries the ISO code, which may be the locale fallback. The broadcast is
        // restricted to this package and, through LocalBroadcastManager, stays inside the process.
        intent.putExtra("com.mellator.common.EXTRA_REGION_KEY", newNetIsoCode);

        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

        // debug code
        System.out.println("Sent broadcast for country changed: " + intent.toString());
    }

    private boolean isMccValid(String newMcc) {
        boolean retval = false;
        try {
            // Any string that parses to 0..999 is valid; null or empty input throws
            // NumberFormatException, which yields false.
            Integer mcc = Integer.parseInt(newMcc);
            if (mcc >= 0 && mcc <= 999) {
                retval = true;
            }
        } catch (NumberFormatException e) {
            // nothing to do here - return false is output
        }
        return retval;
    }

    private boolean isIsoCodeValid(String newIsoCode) {
        boolean retval = false;
        if (newIsoCode != null && newIsoCode.length() == 2) {
            retval = true;
        }
        return retval;
    }

    private boolean hasMccChanged(String newMcc) {
        boolean result = false;
        // A stored country with no MCC counts as changed, so the first valid reading reports a new
        // country.
        String oldMcc = PrefsUtil.getCountry(context).getMcc();
        if (oldMcc != null) {
            if (!oldMcc.equals(newMcc)) {
                result = true;
            }
        } else {
            result = true;
        }
        return result;
    }

    private boolean hasIsoCodeChanged(String newIsoCode) {
        boolean result = false;
        String oldIsoCode = PrefsUtil.getCountry(context).getIsoCode();
        if (oldIsoCode != null) {
            if (!oldIsoCode.equals(newIsoCode)) {
                result = true;
            }
        } else {
            result = true;
        }
        return result;
    }

}
