/*
 * Static readers of device, SIM, network, location and app-setting values, each returning a String
 * or boolean ready for a status report. Most methods look up TelephonyManager or
 * ConnectivityManager on each call and keep no state. The one shared state is the static
 * overrideGpsPositioning flag, which lets the coordinate and accuracy getters ignore the
 * region-only reporting preference. MCC and MNC are split out of the combined operator code, and
 * location and cell values are withheld when only the region may be reported.
 */
package com.mellator.common.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import com.mellator.common.SafetureApplication;
import com.mellator.common.location.LocationService;
import com.google.code.microlog4android.Logger;

/**
 * Static helpers that read status values from the phone.
 */
public class PhoneStatusUtil {
    public static final String STATUS_UPDATE_TIME = "statusUpdateTime";
    public static final String RECEIVER_STATUS_KEY = "receiverStatusKey";

    /**
     * Public, static and shared by every caller. When true, getLongitude, getLatitude and
     * getLongitudeLatitudeAccuracy report a fix even under region-only reporting, but getLac and
     * getCellId still return empty strings.
     */
    public static boolean overrideGpsPositioning;

    public static String getPhoneManufacturer() {
        return Build.MANUFACTURER;
    }

    public static String getPhoneModel() {
        return Build.MODEL;
    }

    public static String getPhoneOs() {
        return "Android";
    }

    public static String getPhoneOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public static void setOverrideGpsPositioning(boolean newValue) {
        overrideGpsPositioning = newValue;
    }

    public static String getAppVersion(Context context) {
        String result = "";
        // Returns the empty string if the package lookup throws.
        try {
            result = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // cannot happen for our own package
        }

        return result;
    }

    public static String getDeviceId(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String deviceId = "";

        String packageName = context.getPackageName();

        // The prefix is chosen by the first of these substrings, checked in this order, found in
        // the lowercased package name; with no match there is no prefix. The telephony device id
        // is appended either way.
        if (packageName.toLowerCase().contains("g4s")) {
            deviceId = "g4s-";
        } else if (packageName.toLowerCase().contains("sofea")) {
            deviceId = "SOFEACON-";
        } else if (packageName.toLowerCase().contains("omantel")) {
            deviceId = "OMANTEL-";
        } else if (packageName.toLowerCase().contains("consumer")) {
            deviceId = "con-";
        }

        deviceId += tm.getDeviceId();
        return deviceId;
    }

    public static String getPhoneNumber(Context context) {
        String result = "";
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String number = tm.getLine1Number();
        // Null, empty and whitespace-only numbers all become the empty string.
        if (number != null && !number.trim().equals("")) {
            result = number;
        }

        return result;
    }

    public static String getImsi(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // TelephonyManager returns null here when the subscriber id is unavailable, for example
        // with no SIM, and it is passed on unchanged.
        return tm.getSubscriberId();
    }

    public static String getSimSerialNumber(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return tm.getSimSerialNumber();
    }

    public static String getSimMcc(Context context) {
        String mcc = "";
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        String mccAndMnc = tm.getSimOperator();
        // The SIM operator string is the MCC followed by the MNC, so 310260 gives MCC 310;
        // anything shorter than 3 characters gives the empty string.
        if (mccAndMnc != null && !mccAndMnc.trim().equals("") && mccAndMnc.length() >= 3) {
            mcc = mccAndMnc.substring(0, 3);
        }
        return mcc;
    }

    public static String getSimMnc(Context context) {
        String mnc = "";
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        String mccAndMnc = tm.getSimOperator();
        if (mccAndMnc != null && !mccAndMnc.trim().equals("") && mccAndMnc.length() >= 3) {
            // The MNC is whatever follows the first 3 digits, so 24001 gives 01 and 310260 gives
            // 260; a code of exactly 3 characters gives the empty string.
            mnc = mccAndMnc.substring(3);
        }
        return mnc;
    }

    public static String getSimIsoCode(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return tm.getSimCountryIso();
    }

    public static String getSimOperatorName(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return tm.getSimOperatorName();
    }


    public static String getNetMcc(Context context) {
        String mcc = "";
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // The split is the same as for the SIM, but it reads the registered network, so the two
        // results can differ while roaming.
        String mccAndMnc = tm.getNetworkOperator();
        if (mccAndMnc != null && !mccAndMnc.trim().equals("") && mccAndMnc.length() >= 3) {
            mcc = mccAndMnc.substring(0, 3);
        }
        return mcc;
    }

    public static String getNetMnc(Context context) {
        String mnc = "";
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        String mccAndMnc = tm.getNetworkOperator();
        if (mccAndMnc != null && !mccAndMnc.trim().equals("") && mccAndMnc.length() >= 3) {
            mnc = mccAndMnc.substring(3);
        }
        return mnc;
    }

    public static String getNetIsoCode(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return tm.getNetworkCountryIso();
    }

    public static String getNetOperatorName(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return tm.getNetworkOperatorName();
    }

    public static boolean getRoaming(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return tm.isNetworkRoaming();
    }

    public static boolean getDataConnection(Context context) {
        boolean result = false;
        ConnectivityManager connMgr =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connMgr.getActiveNetworkInfo();

        // A null active network, meaning there is no default network, is reported as not
        // connected.
        if (activeNetwork != null && activeNetwork.isConnected()) {
            result = true;
        }

        return result;
    }

    public static String getDataNetworkType(Context context) {
        String result = "";

        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo connectedNetwork = connMgr.getActiveNetworkInfo();
        Logger logger = ((SafetureApplication) context.getApplicationContext()).getLogger();
        if (connectedNetwork != null) { // this will be null when the device isn't registered to a network (like flight mode)
            logger.debug("PhoneStatusUtil -  connectedNetwork:" + connectedNetwork);
            logger.debug("PhoneStatusUtil -  connectedNetwork.typeName:" + connectedNetwork.getTypeName());
            logger.debug("PhoneStatusUtil -  connectedNetwork.subTypeName:" + connectedNetwork.getSubtypeName());

            int networkType = connectedNetwork.getType();
            // Mobile variants report the radio subtype name, such as LTE, rather than the type
            // name; unlisted types fall back to their type name. With no active network the result
            // stays empty.
            switch (networkType) {
                case ConnectivityManager.TYPE_WIFI:
                    result = "WiFi";
                    break;
                case ConnectivityManager.TYPE_MOBILE:
                case ConnectivityManager.TYPE_MOBILE_DUN:
                case ConnectivityManager.TYPE_MOBILE_HIPRI:
                case ConnectivityManager.TYPE_MOBILE_MMS:
                case ConnectivityManager.TYPE_MOBILE_SUPL:
                    result = connectedNetwork.getSubtypeName();
                    break;
                case ConnectivityManager.TYPE_WIMAX:
                    result = "WiMAX";
                    break;
                default:
                    result = connectedNetwork.getTypeName();
                    break;
            }
        }

        return result;
    }

    public static String getLongitude(Context context) {
        Location location = LocationService.getLocationNotOlderThan5Minutes();
        // Null when there is no location, or when region-only reporting is on and not overridden;
        // otherwise the degrees as Double.toString gives them.
        return location != null && (!PrefsUtil.reportOnlyRegion(context) || overrideGpsPositioning)
                ? Double.toString(location.getLongitude()) : null;
    }

    public static String getLatitude(Context context) {
        Location location = LocationService.getLocationNotOlderThan5Minutes();
        return location != null && (!PrefsUtil.reportOnlyRegion(context) || overrideGpsPositioning)
                ? Double.toString(location.getLatitude()) : null;
    }

    public static String getLongitudeLatitudeAccuracy(Context context) {
        Location location = LocationService.getLocationNotOlderThan5Minutes();
        // Accuracy in meters is rounded to a whole number, e.g. 7.5 gives 8; it is gated the same
        // way as the coordinates.
        return location != null && (!PrefsUtil.reportOnlyRegion(context) || overrideGpsPositioning)
                ? String.valueOf(Math.round(location.getAccuracy())) : null;
    }

    public static String getLac(Context context) {
        String lac = "";
        // Cell data depends only on the region-only preference, not on overrideGpsPositioning. A
        // non-GSM cell location gives the empty string.
        if (!PrefsUtil.reportOnlyRegion(context)) {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            CellLocation cellLocation = tm.getCellLocation();

            if (cellLocation != null) {
                if (cellLocation instanceof GsmCellLocation) {
                    GsmCellLocation gsmCellLocation = (GsmCellLocation) cellLocation;
                    lac = Integer.toString(gsmCellLocation.getLac());
                }
            }
        }
        return lac;
    }

    public static String getCellId(Context context) {
        String cellId = "";
        if (!PrefsUtil.reportOnlyRegion(context)) {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

            CellLocation cellLocation = tm.getCellLocation();
            if (cellLocation != null) {
                if (cellLocation instanceof GsmCellLocation) {
                    GsmCellLocation gsmCellLocation = (GsmCellLocation) cellLocation;
                    // An unknown id is returned by GsmCellLocation as -1 and passed on as that
                    // text; getLac behaves the same way.
                    cellId = Integer.toString(gsmCellLocation.getCid());
                }
            }
        }
        return cellId;
    }

    public static String getCellLongitude(Context context) {
        return "0"; // TODO implement
    }

    public static String getCellLatitude(Context context) {
        return "0"; // TODO implement
    }

    public static String getAppSettings(Context context) {
        StringBuffer appSettings = new StringBuffer();
        // A literal 1, the reporting interval and the accuracy setting are joined with no
        // separators; for example, interval 15 and accuracy 2 give 1152.
        appSettings.append("1");
        appSettings.append(PrefsUtil.getLocationReportingInterval(context));
        appSettings.append(PrefsUtil.getLocationReportingAccuracy(context));

        return appSettings.toString();
    }

    public static String getAllErrors(Context context) {
        return PrefsUtil.getErrorGCM(context);
    }

}
