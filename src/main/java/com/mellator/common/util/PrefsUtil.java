/*
 * Static accessors that keep app state in two Android SharedPreferences stores: a private file
 * named by GWS_PREFERENCES for account, country, messaging, emergency-button and registration
 * state, and the default preferences for location accuracy, update frequency, local notifications
 * and receiver activity. Setters open the store, write through an editor and call commit, which
 * writes synchronously before returning; getters read keys with fixed defaults, so a value never
 * written still yields a usable result. Some values are stored in a transformed form and rebuilt
 * on read: the SMS match filters as one semicolon-joined string, the SMS gateway as JSON text, the
 * purchase expiry as epoch milliseconds, and location accuracy and update frequency as decimal
 * strings. The registration id is saved with the app version so a later read can reject it after
 * an upgrade. The listener methods attach only to the private file, so edits to the default store
 * are not reported to those listeners.
 */
package com.mellator.common.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.mellator.common.R;
import com.mellator.common.SafetureApplication;
import com.mellator.common.model.Country;
import com.mellator.common.model.Receiver;
import com.google.code.microlog4android.Logger;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no instance state; every member is static and each call fetches the store again from the
 * Context it is given.
 */
public class PrefsUtil {


	/**
	 * Name of the private preference file used by most accessors; the location-accuracy,
	 * update-frequency, local-notification and receiver-active accessors use the default
	 * preferences instead.
	 */
	private static final String GWS_PREFERENCES = "gws_preferences";
	private static final String TAG = "PrefsUtil";
	/**
	 * These strings are the names under which values persist on the device, so renaming one leaves
	 * values written under the old name unreachable.
	 */
	public static final String KEY_INITIALIZED = "inititialized";
	public static final String KEY_ISO_CODE = "iso_code";
	public static final String KEY_MCC = "mcc";
	public static final String KEY_CUSTOM_ISO_CODE = "custom_iso_code";
	public static final String KEY_SIM_CARD = "sim_card";
	public static final String KEY_EULA_ACCEPTED = "eualaccepted";
	public static final String KEY_SUBSCRIPTION_ID = "subscriptionid";
	public static final String KEY_LAST_MESSAGE_UPDATE_TIMESTAMP = "lastUpdateTimestamp";
	public static final String KEY_LAST_PHONESTATUS_TIMESTAMP = "lastPhoneStatusTimestamp";
	public static final String KEY_LAST_EMERGENCYNUMBER_UPDATE_TIMESTAMP = "lastEmergencyNumberTimestamp";
	public static final String KEY_IN_APP_PURCHASE_EXPIRY = "inAppPurchaseExpiry";
	public static final String KEY_API_PASSWORD = "api_password";
	/**
	 * getLocationReportingInterval returns OFTEN without reading any store, so SELDOM and NEVER
	 * are not returned by it.
	 */
	public static final int LOCATION_REPORTING_INTERVAL_OFTEN = 1;
	public static final int LOCATION_REPORTING_INTERVAL_SELDOM = 2;
	public static final int LOCATION_REPORTING_INTERVAL_NEVER = 3;
	/**
	 * Accuracy codes are stored as decimal strings under KEY_LOCATION_REPORTING_ACCURACY; GPS is 1
	 * and REGION is 2, and reportOnlyRegion is true only for 2.
	 */
	public static final int LOCATION_REPORTING_ACCURACY_GPS = 1;
	public static final int LOCATION_REPORTING_ACCURACY_REGION = 2;
	public static final String KEY_CURRENT_COUNTRY_CARD_LINK = "currentCountryCardLink";
	public static final String KEY_REGION_INFO_MD5 = "regionInfoMd5";
	public static final String KEY_RECEIVER_KEY = "receiverKey";
	public static final String KEY_PASSWORD = "password";
	public static final String KEY_SMS_GATEWAY = "sms_gateway";
	public static final String KEY_SMS_MATCH_FILTER = "sms_match_filter";
	public static final String KEY_MESSAGE_MD5 = "md5";
	public static final String KEY_EMERGENCYBUTTON_TIMESTAMP = "emergencyButtonTimestamp";
	public static final String KEY_EMERGENCYBUTTON_MODE = "emergencyButtonMode";
	public static final String KEY_EMERGENCYBUTTON_EVENT_LOG_ID = "emergencyButtonEventLogId";
	public static final String KEY_EMERGENCYBUTTON_KEY = "emergencyButtonKey";
	public static final String KEY_ALIAS = "alias";
	public static final String KEY_FRIEND_SHARING = "friend_sharing_enabled";
	public static final String KEY_FOLLOW_ME_HOME = "follow_me_home";
	public static final String KEY_SMS_PASSWORD = "sms_password";
	public static final String KEY_PHONE_NUMBER = "phoneNumber";
	public static final String KEY_PHONE_NUMBER_VALID = "phoneNumberValid";
	public static final String KEY_INITIAL_SMS_SENT = "initialSMSSent";
	public static final String KEY_INITIAL_SMS_RECEIVED = "initialSMSReceived";

	public static final String KEY_PASSWORD_HASH = "passwordHash";
	
	/**
	 * Of the setting keys, this class itself reads update frequency, GPS positioning and local
	 * notifications, all from the default preferences.
	 */
	public static final String KEY_SETTING_EVENT_SEVERITY = "event_severity";
	public static final String KEY_SETTING_TIME_LIMIT = "time_limit";
	public static final String KEY_SETTING_NUMBER_OF_EVENTS = "number_of_events";
	public static final String KEY_SETTING_ALL_COUNTRIES = "event_all_countries";
	public static final String KEY_SETTING_CURRENT_COUNTRY = "event_current_country";
	public static final String KEY_SETTING_OFTEN_VISITED_COUNTRIES = "event_often_visited_countries";
	public static final String KEY_SETTING_UPDATE_FREQUENCY = "event_update_frequency";
	public static final String KEY_SETTING_PUSH_SMS_ON_HIGHEST_SEVERITY = "push_sms_on_highest_severity";

	/**
	 * Older boolean setting, consulted by getLocationReportingAccuracy only when no accuracy value
	 * has been stored.
	 */
	public static final String KEY_SETTING_GPS_POSITIONING = "gps_positioning";
	public static final String KEY_LOCATION_REPORTING_INTERVAL = "location_reporting_interval";
	public static final String KEY_LOCATION_REPORTING_ACCURACY = "location_reporting_accuracy";
	public static final String KEY_SETTING_LOCAL_NOTIFICATIONS = "local_notifications";

	public static final String KEY_SHOW_BATTERY_OPTIMIZATION_DIALOG = "show_battery_optimization_dialog";

	public static final String KEY_RECEIVER_ACTIVE = "receiver_active";

	public static final String KEY_STATUS_DOWNLOADING_ALERTS = "status_downloading_alerts";
	public static final String KEY_STATUS_DOWNLOADING_NEWS = "status_downloading_news";

	public static final String KEY_GCM_ERROR = "GCM_error_description";

	/**
	 * Saved alongside PROPERTY_REG_ID so getRegistrationId can compare it with the running app
	 * version.
	 */
	private static final String PROPERTY_APP_VERSION = "appVersion";
	public static final String PROPERTY_REG_ID = "registration_id";

	/**
	 * Listeners added here hear changes to the private file only; the platform keeps only a weak
	 * reference to them, so callers must hold their own reference or callbacks may stop arriving.
	 */
	public static void registerListener(Context context,
			SharedPreferences.OnSharedPreferenceChangeListener listener) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				GWS_PREFERENCES, Context.MODE_PRIVATE);

		sharedPreferences.registerOnSharedPreferenceChangeListener(listener);
	}

	/**
	 * Needs the same listener instance that was registered, otherwise nothing is detached.
	 */
	public static void unRegisterListener(Context context,
			SharedPreferences.OnSharedPreferenceChangeListener listener) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				GWS_PREFERENCES, Context.MODE_PRIVATE);

		sharedPreferences.unregisterOnSharedPreferenceChangeListener(listener);
	}

	/**
	 * Writes key and hash seed in one commit, so the pair changes together; receiver must be
	 * non-null since both getters are called on it.
	 */
	public static void setReceiver(Context context, Receiver receiver) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				GWS_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();

		editor.putString(KEY_RECEIVER_KEY, receiver.getReceiverKey());
		editor.putString(KEY_PASSWORD_HASH, receiver.getPasswordHashSeed());
		
		editor.commit();
	}
	
	public static Receiver getReceiver(Context context) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				GWS_PREFERENCES, Context.MODE_PRIVATE);
		String receiverKey = sharedPreferences.getString(KEY_RECEIVER_KEY, null); 
		String passwordHashSeed = sharedPreferences.getString(KEY_PASSWORD_HASH, null);
		Receiver receiver = null;
		// Both values must be present; if either is missing the method returns null, so a
		// half-written receiver reads back as absent.
		if (null != receiverKey && null != passwordHashSeed) {
			receiver = new Receiver(receiverKey, passwordHashSeed);
		}
		return receiver;
	}
	
	/**
	 * Reads the key alone, so it can return a value even when getReceiver returns null because the
	 * hash seed is missing.
	 */
	public static String getReceiverKey(Context context) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				GWS_PREFERENCES, Context.MODE_PRIVATE);
		return sharedPreferences.getString(KEY_RECEIVER_KEY, null); 
	}

	public static void setMessageMd5(Context context, String value) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				GWS_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString(KEY_MESSAGE_MD5, value);
		editor.commit();
	}

	/**
	 * Returns null until setMessageMd5 has run, letting callers tell "never stored" from any
	 * stored value.
	 */
	public static String getMessageMd5(Context context) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				GWS_PREFERENCES, Context.MODE_PRIVATE);
		return sharedPreferences.getString(KEY_MESSAGE_MD5, null);
	}

	/**
	 * Returns null until setRegionInfoMd5 has stored a value.
	 */
	public static String getRegionInfoMd5(Context context) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				GWS_PREFERENCES, Context.MODE_PRIVATE);
		return sharedPreferences.getString(KEY_REGION_INFO_MD5, null);
	}
	
	public static void setRegionInfoMd5(Context context, String md5) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				GWS_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString(KEY_REGION_INFO_MD5, md5);
		editor.commit();
	}

	/**
	 * The link is stored verbatim; no getter in this class reads it back.
	 */
	public static void setCountryCardLink(Context context, String link) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				GWS_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString(KEY_CURRENT_COUNTRY_CARD_LINK, link);
		editor.commit();
	}

	/**
	 * The timestamp is kept as the caller's string without parsing; the matching getter returns
	 * null until the first write.
	 */
	public static void setLastReceiverMessagesUpdateTimestamp(Context context,
			String lastUpdate) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				GWS_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString(KEY_LAST_MESSAGE_UPDATE_TIMESTAMP, lastUpdate);
		editor.commit();

	}

	public static String getLastReceiverMessagesUpdateTimestamp(Context context) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				GWS_PREFERENCES, Context.MODE_PRIVATE);

		return sharedPreferences.getString(KEY_LAST_MESSAGE_UPDATE_TIMESTAMP,
				null);
	}

	/**
	 * Stored as a long, unlike the message timestamp, which is kept as text.
	 */
	public static void setLastPhoneStatusTimestamp(Context context, long lastUpdate) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				GWS_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putLong(KEY_LAST_PHONESTATUS_TIMESTAMP, lastUpdate);
		editor.commit();

	}
	
	/**
	 * Returns a boxed Long that is never null; 0 means no timestamp was ever stored.
	 */
	public static Long getLastPhoneStatusTimestamp(Context context) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				GWS_PREFERENCES, Context.MODE_PRIVATE);

		return sharedPreferences.getLong(KEY_LAST_PHONESTATUS_TIMESTAMP,
				0);
	}
	
	
	public static void setLastUpdateEmergencyNumber(Context context,
			long timeStamp) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				GWS_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putLong(KEY_LAST_EMERGENCYNUMBER_UPDATE_TIMESTAMP, timeStamp);
		editor.commit();
	}

	/**
	 * Yields 0 when setLastUpdateEmergencyNumber has never run.
	 */
	public static long getLastUpdateEmergencyNumber(Context context) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				GWS_PREFERENCES, Context.MODE_PRIVATE);

		return sharedPreferences.getLong(
				KEY_LAST_EMERGENCYNUMBER_UPDATE_TIMESTAMP, 0);
	}

	/**
	 * The text is not validated here; a malformed value surfaces only when getSmsGateway parses
	 * it.
	 */
	public static void setSmsGateway(Context context, String smsGateways) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				GWS_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString(KEY_SMS_GATEWAY, smsGateways);
		editor.commit();
	}

	/**
	 * Parses on every call and returns null both when nothing is stored and when parsing fails,
	 * the failure being logged under TAG.
	 */
	public static JSONObject getSmsGateway(Context context) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				GWS_PREFERENCES, Context.MODE_PRIVATE);
		String smsGateway = sharedPreferences.getString(KEY_SMS_GATEWAY, null);
		if (smsGateway == null) {
			return null;
		}
		JSONObject json = null;
		try {
			json = new JSONObject(smsGateway);
		} catch (JSONException e) {
			Log.e(TAG, e.toString());
		}
		return json;
	}

	/**
	 * Joins the filters with ';', so a filter that itself contains ';' comes back from
	 * getSmsMatchFilter as several entries.
	 */
	public static void setSmsMatchFilter(Context context, List<String> smsMatchFilters) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				GWS_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		
		String filterString = "";
		
		// Example: [a, b] builds "a;b;", which the trimming step turns into "a;b".
		for (String s : smsMatchFilters) {
			filterString += s + ";";
		}
		// The length test leaves an empty list stored as the empty string, and a list holding one
		// empty filter stored as ";" untrimmed, since its length is 1.
		if (filterString.length() > 1) {
			// drop the trailing separator
			filterString = filterString.substring(0, filterString.length()-1);
		}
		
		editor.putString(KEY_SMS_MATCH_FILTER, filterString);
		editor.commit();
	}

	/**
	 * When nothing is stored, the default string yields a one-element list.
	 */
	public static List<String> getSmsMatchFilter(Context context) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				GWS_PREFERENCES, Context.MODE_PRIVATE);
		
		String filterString = sharedPreferences.getString(
				KEY_SMS_MATCH_FILTER, "alerts.example");

		// Pattern.quote makes the separator literal for the regex split; String.split drops
		// trailing empty entries, an empty stored string yields a list of one empty string, and
		// Arrays.asList gives a fixed-size list, so callers cannot add or remove entries.
		String[] filterStrings = filterString.split(Pattern.quote(";"));
		return Arrays.asList(filterStrings);
	}

	public static void setPassword(Context context, String password) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				GWS_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString(KEY_PASSWORD, password);
		editor.commit();
	}

	/**
	 * Returns null when never set; getAccountSettingsUrl passes this value to Uri.encode.
	 */
	public static String getPassword(Context context) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				GWS_PREFERENCES, Context.MODE_PRIVATE);
		return sharedPreferences.getString(KEY_PASSWORD, null);
	}

	/**
	 * One-way flag: no method here clears it, and getInitialized returns false until this runs.
	 */
	public static void setInitialized(Context context) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				GWS_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putBoolean(KEY_INITIALIZED, true);
		editor.commit();
	}

	public static boolean getInitialized(Context context) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				GWS_PREFERENCES, Context.MODE_PRIVATE);

		return sharedPreferences.getBoolean(KEY_INITIALIZED, false);
	}

	/**
	 * One-way flag like setInitialized; getEulaAccepted returns false until this runs.
	 */
	public static void setEulaAccepted(Context context) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				GWS_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putBoolean(KEY_EULA_ACCEPTED, true);
		editor.commit();
	}

	public static boolean getEulaAccepted(Context context) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				GWS_PREFERENCES, Context.MODE_PRIVATE);

		return sharedPreferences.getBoolean(KEY_EULA_ACCEPTED, false);
	}

	public static void setSubscriptionId(Context context, String subscriptionId) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				GWS_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString(KEY_SUBSCRIPTION_ID, subscriptionId);
		editor.commit();
	}

	/**
	 * Returns an empty string, not null, when no subscription id was stored.
	 */
	public static String getSubscriptionId(Context context) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				GWS_PREFERENCES, Context.MODE_PRIVATE);

		return sharedPreferences.getString(KEY_SUBSCRIPTION_ID, "");
	}

	/**
	 * Writes the mcc and ISO code together; getCountry rebuilds a Country from the pair.
	 */
	public static void setCountry(Context context, Country country) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				GWS_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString(KEY_MCC, country.getMcc());
		editor.putString(KEY_ISO_CODE, country.getIsoCode());
		editor.commit();
	}

	public static Country getCountry(Context context) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				GWS_PREFERENCES, Context.MODE_PRIVATE);

		// The mcc stays null when never stored, while the ISO code falls back to the device
		// locale's country, e.g. "US" for a device set to en_US, so a Country object is returned
		// even on first run.
		String mcc = sharedPreferences.getString(KEY_MCC, null);
		String isoCode = sharedPreferences.getString(KEY_ISO_CODE, Locale
				.getDefault().getCountry());

		return new Country(mcc, isoCode);
	}

	/**
	 * Uses a separate key, so it does not overwrite the ISO code saved by setCountry; the
	 * country's mcc is not stored.
	 */
	public static void setCustomCountry(Context context, Country country) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				GWS_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString(KEY_CUSTOM_ISO_CODE, country.getIsoCode());
		editor.commit();
	}

	/**
	 * Returns a Country with an empty mcc; its ISO code is empty when none was stored, so callers
	 * test for empty rather than null.
	 */
	public static Country getCustomCountry(Context context) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				GWS_PREFERENCES, Context.MODE_PRIVATE);

		String isoCode = sharedPreferences.getString(KEY_CUSTOM_ISO_CODE, "");

		return new Country("", isoCode);
	}

	public static void setSimCard(Context context, String sim) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				GWS_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString(KEY_SIM_CARD, sim);
		editor.commit();
	}

	/**
	 * Returns an empty string when no SIM value was stored.
	 */
	public static String getSimCard(Context context) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				GWS_PREFERENCES, Context.MODE_PRIVATE);

		return sharedPreferences.getString(KEY_SIM_CARD, "");
	}

	/**
	 * Builds the settings URL from the host string resource, the receiver key from getReceiver and
	 * the stored password; Uri.encode percent-encodes the password so characters such as & or =
	 * stay inside the password parameter.
	 */
	public static String getAccountSettingsUrl(Context context) {
		Receiver receiver = getReceiver(context);
		
		String receiverKey = null;
		// getReceiver returns null unless both receiver values are stored, in which case
		// receiverKey keeps its null value.
		if (null != receiver) {
			receiverKey = receiver.getReceiverKey();
		}
		return "https://" + context.getString(R.string.host)
				+ "/ci_receiversettingsview?receiverkey=" + receiverKey
				+ "&password=" + android.net.Uri.encode(getPassword(context));
	}

	/**
	 * Ignores the context and returns LOCATION_REPORTING_INTERVAL_OFTEN on every call, which makes
	 * repeatedReporting true.
	 */
	public static int getLocationReportingInterval(Context context) {
			
		return LOCATION_REPORTING_INTERVAL_OFTEN;
	}
	
	/**
	 * Resolves in order: the stored accuracy string, then the older boolean GPS setting, then GPS.
	 * Example: no accuracy key and gps_positioning false gives REGION (2); neither key present
	 * gives GPS (1).
	 */
	public static int getLocationReportingAccuracy(Context context) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		Integer locationReportingAccuracy = LOCATION_REPORTING_ACCURACY_GPS;

		// contains is checked instead of relying on a getString default so that the older boolean
		// is consulted only when no accuracy was ever stored.
		if (!prefs.contains(KEY_LOCATION_REPORTING_ACCURACY)) {
			if (prefs.contains(KEY_SETTING_GPS_POSITIONING)) {
				// Fall back to the older GPS positioning setting
				if (prefs.getBoolean(KEY_SETTING_GPS_POSITIONING, false)) {
					locationReportingAccuracy = LOCATION_REPORTING_ACCURACY_GPS;
				} else {
					locationReportingAccuracy = LOCATION_REPORTING_ACCURACY_REGION;
				}
				
				
			}
		} else {
			// The value is a decimal string written by setLocationReportingAccuracy;
			// Integer.parseInt throws NumberFormatException on non-numeric text.
			locationReportingAccuracy = Integer.parseInt(prefs.getString(KEY_LOCATION_REPORTING_ACCURACY, Integer.toString(LOCATION_REPORTING_ACCURACY_GPS)));
		}

		return locationReportingAccuracy;
	}
	
	/**
	 * Writes a string rather than an int to match the parse in getLocationReportingAccuracy; an
	 * int stored under this key would make getString throw ClassCastException there.
	 */
	public static void setLocationReportingAccuracy(Context context, int value) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(KEY_LOCATION_REPORTING_ACCURACY, Integer.toString(value));
		editor.commit();
	}

	/**
	 * Stored as a decimal string and parsed with Long.parseLong, which throws
	 * NumberFormatException on non-numeric text; the value is in the same unit as Util.ONE_HOUR.
	 */
	public static long getUpdateFrequency(Context context) {

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		// defaults to one hour
		return Long.parseLong(prefs.getString(KEY_SETTING_UPDATE_FREQUENCY,
				Long.toString(Util.ONE_HOUR)));
	}

	/**
	 * Reads the default store and yields true when the setting was never written.
	 */
	public static boolean getLocalNotifications(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context)
				.getBoolean(PrefsUtil.KEY_SETTING_LOCAL_NOTIFICATIONS, true);
	}
	
	/**
	 * True only when the resolved accuracy is REGION (2); a missing setting resolves to GPS and
	 * gives false.
	 */
	public static boolean reportOnlyRegion(Context context) {
		return LOCATION_REPORTING_ACCURACY_REGION == getLocationReportingAccuracy(context);
	}

	public static boolean repeatedReporting(Context context) {
		return LOCATION_REPORTING_INTERVAL_OFTEN == getLocationReportingInterval(context);
	}

	/**
	 * Applies settings pushed as key/value pairs; only LocationUpdateAccuracy is acted on, and
	 * every other key is logged at debug level and ignored.
	 */
	public static void handleForceSettings(Context context,
			HashMap<String, String> forceSettings) {
		// An empty map returns before the application object is cast to fetch the logger; that
		// cast requires the app's own Application subclass and would otherwise throw
		// ClassCastException.
		if (!forceSettings.isEmpty()) {
			Logger logger = ((SafetureApplication) context.getApplicationContext()).getLogger();
			for (String key : forceSettings.keySet()) {
				String value = forceSettings.get(key);
				if (key.equals("LocationUpdateAccuracy")) {
					int accuracy = LOCATION_REPORTING_ACCURACY_GPS;
					// Only the exact, case-sensitive text "Region" selects REGION; any other
					// value, including "region", falls back to GPS. The value must be non-null
					// because equals is called on it.
					if (value.equals("Region")) {
						accuracy = LOCATION_REPORTING_ACCURACY_REGION;
					}
					logger.debug(TAG + " Setting KEY_LOCATION_REPORTING_ACCURACY = "
									+ accuracy);
					// Goes to the default store, so the next getLocationReportingAccuracy call
					// returns this value and no longer consults the older GPS setting.
					PrefsUtil.setLocationReportingAccuracy(context, accuracy);
				} else {
					logger.debug(TAG + " unhandled forceSettings:" + key + " = " + value);
				}
			}
		}
	}

	/**
	 * Lives in the default preferences, unlike most flags here, so listeners registered through
	 * registerListener do not see it change.
	 */
	public static void setReceiverActive(Context context, boolean isActive) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(PrefsUtil.KEY_RECEIVER_ACTIVE, isActive);
		editor.commit();
	}

	/**
	 * Yields true when the flag was never written.
	 */
	public static boolean getReceiverActive(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context)
				.getBoolean(PrefsUtil.KEY_RECEIVER_ACTIVE, true);
	}

	/**
	 * Enters emergency-button mode by writing the mode flag, the caller's key, the current
	 * epoch-millisecond time and an event-log id in one commit. The id formats local time as
	 * day-of-month, hour, minute and second, e.g. the 5th at 14:03:09 gives "05140309", and
	 * carries no month or year. key must be non-null because putLong unboxes it.
	 */
	@SuppressLint("SimpleDateFormat")
	public static void setEmergencyButton(Context context,
			Long key) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				GWS_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		
		SimpleDateFormat df = new SimpleDateFormat("ddHHmmss");
		String emergencyButtonEventLogId = df.format(Calendar.getInstance().getTime());
		
		editor.putBoolean(KEY_EMERGENCYBUTTON_MODE, true);
		editor.putLong(KEY_EMERGENCYBUTTON_KEY, key);
		editor.putLong(KEY_EMERGENCYBUTTON_TIMESTAMP, System.currentTimeMillis());
		editor.putString(KEY_EMERGENCYBUTTON_EVENT_LOG_ID, emergencyButtonEventLogId);
		editor.commit();
	}

	/**
	 * False until setEmergencyButton or setEmergencyButtonMode(true) has run.
	 */
	public static boolean isEmergencyButtonMode(Context context) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				GWS_PREFERENCES, Context.MODE_PRIVATE);
		return sharedPreferences.getBoolean(KEY_EMERGENCYBUTTON_MODE, false);
	}

	/**
	 * Changes only the flag; the key, timestamp and log id written by setEmergencyButton are left
	 * as they were.
	 */
	public static void setEmergencyButtonMode(Context context, boolean mode) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				GWS_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putBoolean(KEY_EMERGENCYBUTTON_MODE, mode);
		editor.commit();
	}
	
	/**
	 * Empty string until setEmergencyButton has run.
	 */
	public static String getEmergencyButtonEventLogId(Context context) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				GWS_PREFERENCES, Context.MODE_PRIVATE);
		return sharedPreferences.getString(KEY_EMERGENCYBUTTON_EVENT_LOG_ID, "");
	}
	
	/**
	 * Returns a boxed Long that is never null; 0 means no button press was recorded.
	 */
	public static Long getEmergencyButtonTimestamp(Context context) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				GWS_PREFERENCES, Context.MODE_PRIVATE);
		return sharedPreferences.getLong(KEY_EMERGENCYBUTTON_TIMESTAMP, 0);
	}

	/**
	 * Returns a boxed Long that is never null; 0 when setEmergencyButton has not stored a key.
	 */
	public static Long getEmergencyButtonKey(Context context) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				GWS_PREFERENCES, Context.MODE_PRIVATE);
		return sharedPreferences.getLong(KEY_EMERGENCYBUTTON_KEY, 0);
	}
	
	/**
	 * Empty string when never stored, unlike getPassword, which returns null.
	 */
	public static String getApiPassword(Context context) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				GWS_PREFERENCES, Context.MODE_PRIVATE);
		return sharedPreferences.getString(KEY_API_PASSWORD, "");
	}

	public static void setApiPassword(Context context, String apiPassword) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				GWS_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString(KEY_API_PASSWORD, apiPassword);
		editor.commit();
	}
	
	/**
	 * Empty string when no SMS password was stored.
	 */
	public static String getSmsPassword(Context context) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				GWS_PREFERENCES, Context.MODE_PRIVATE);
		return sharedPreferences.getString(KEY_SMS_PASSWORD, "");
	}

	public static void setSmsPassword(Context context, String smsPassword) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				GWS_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString(KEY_SMS_PASSWORD, smsPassword);
		editor.commit();
	}
	
	/**
	 * Stored separately from the phone number, so setPhoneNumber leaves this flag unchanged; it
	 * reads false until set.
	 */
	public static boolean isPhoneNumberValid(Context context) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				GWS_PREFERENCES, Context.MODE_PRIVATE);
		return sharedPreferences.getBoolean(KEY_PHONE_NUMBER_VALID, false);
	}

	public static void setPhoneNumberValid(Context context, boolean isValid) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				GWS_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putBoolean(KEY_PHONE_NUMBER_VALID, isValid);
		editor.commit();
	}
	
	/**
	 * Empty string when no number was stored.
	 */
	public static String getPhoneNumber(Context context) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				GWS_PREFERENCES, Context.MODE_PRIVATE);
		return sharedPreferences.getString(KEY_PHONE_NUMBER, "");
	}

	public static void setPhoneNumber(Context context, String phoneNumber) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				GWS_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString(KEY_PHONE_NUMBER, phoneNumber);
		editor.commit();
	}
	
	/**
	 * The sent and received flags use independent keys and both read false until set.
	 */
	public static boolean isInitialSMSSent(Context context) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				GWS_PREFERENCES, Context.MODE_PRIVATE);
		return sharedPreferences.getBoolean(KEY_INITIAL_SMS_SENT, false);
	}
	
	public static void setInitialSmsSent(Context context, boolean sent) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				GWS_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putBoolean(KEY_INITIAL_SMS_SENT, sent);
		editor.commit();
	}
	public static boolean isInitialSMSReceived(Context context) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				GWS_PREFERENCES, Context.MODE_PRIVATE);
		return sharedPreferences.getBoolean(KEY_INITIAL_SMS_RECEIVED, false);
	}
	
	public static void setInitialSmsReceived(Context context, boolean received) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				GWS_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putBoolean(KEY_INITIAL_SMS_RECEIVED, received);
		editor.commit();
	}
	
	/**
	 * 0 stands for "not set", so null is returned when nothing is stored; an expiry written as
	 * exactly epoch 0 would also read back as null.
	 */
	public static Date getInAppPurchaseExpiry(Context context) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				GWS_PREFERENCES, Context.MODE_PRIVATE);
		long epochMillis = sharedPreferences.getLong(KEY_IN_APP_PURCHASE_EXPIRY, 0);
		return (epochMillis == 0 ? null : new Date(epochMillis));
	}
	
	/**
	 * date must be non-null; only its millisecond value is stored.
	 */
	public static void setInAppPurchaseExpiry(Context context, Date date) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				GWS_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putLong(KEY_IN_APP_PURCHASE_EXPIRY, date.getTime());
		editor.commit();
	}
	
	/**
	 * Defaults to true, so before any write alerts count as downloading, whereas isDownloadingNews
	 * defaults to false.
	 */
	public static boolean isDownloadingAlerts(Context context) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				GWS_PREFERENCES, Context.MODE_PRIVATE);
		return sharedPreferences.getBoolean(KEY_STATUS_DOWNLOADING_ALERTS, true);
	}

	public static void setDownloadingAlerts(Context context, boolean isDownloadingAlerts) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				GWS_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putBoolean(KEY_STATUS_DOWNLOADING_ALERTS, isDownloadingAlerts);
		editor.commit();
	}
	
	public static boolean isDownloadingNews(Context context) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				GWS_PREFERENCES, Context.MODE_PRIVATE);
		return sharedPreferences.getBoolean(KEY_STATUS_DOWNLOADING_NEWS, false);
	}

	public static void setDownloadingNews(Context context, boolean isDownloadingNews) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				GWS_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putBoolean(KEY_STATUS_DOWNLOADING_NEWS, isDownloadingNews);
		editor.commit();
	}
	
	public static void setAlias(Context context, String alias) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				GWS_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString(KEY_ALIAS, alias);
		editor.commit();
	}

	/**
	 * Empty string when no alias was stored.
	 */
	public static String getAlias(Context context) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				GWS_PREFERENCES, Context.MODE_PRIVATE);

		return sharedPreferences.getString(KEY_ALIAS, "");
	}
	
	/**
	 * value must be non-null because putBoolean unboxes it; getFriendSharing reads true until this
	 * runs.
	 */
	public static void setFriendSharing(Context context, Boolean value) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				GWS_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putBoolean(KEY_FRIEND_SHARING, value);
		editor.commit();
	}

	public static Boolean getFriendSharing(Context context) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				GWS_PREFERENCES, Context.MODE_PRIVATE);

		return sharedPreferences.getBoolean(KEY_FRIEND_SHARING, true);
	}
	
	/**
	 * value must be non-null because putBoolean unboxes it; isFollowMeHome reads false until this
	 * runs.
	 */
	public static void setFollowMeHome(final Context context, final Boolean value) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				GWS_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putBoolean(KEY_FOLLOW_ME_HOME, value);
		editor.commit();
	}

	public static Boolean isFollowMeHome(final Context context) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				GWS_PREFERENCES, Context.MODE_PRIVATE);

		return sharedPreferences.getBoolean(KEY_FOLLOW_ME_HOME, false);
	}
	
	/**
	 * Saves the id together with the version from Util.getAppVersion in one commit;
	 * getRegistrationId compares that version on every read.
	 */
	public static void setRegistrationId(final Context context, final String regId) {
		SharedPreferences prefs = context.getSharedPreferences(
				GWS_PREFERENCES, Context.MODE_PRIVATE);
		int appVersion = Util.getAppVersion(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PROPERTY_REG_ID, regId);
		editor.putInt(PROPERTY_APP_VERSION, appVersion);
		editor.commit();
	}
	
	/**
	 * Gets the stored registration id.
	 *
	 * @return registration id, or empty string if none is stored or the app
	 *         version has changed since it was stored.
	 */
	public static String getRegistrationId(final Context context) {
		SharedPreferences prefs = context.getSharedPreferences(
				GWS_PREFERENCES, Context.MODE_PRIVATE);
		String registrationId = prefs.getString(PROPERTY_REG_ID, "");
		if (registrationId.length() == 0) {
			return "";
		}
		// Discard the registration ID if the app version has changed
		int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
		int currentVersion = Util.getAppVersion(context);
		if (registeredVersion != currentVersion) {
			return "";
		}
		return registrationId;
	}
	
	/**
	 * Yields true until setBatteryOptimizationDialog stores false.
	 */
	public static boolean showBatteryOptimizationDialog(Context context) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				GWS_PREFERENCES, Context.MODE_PRIVATE);
		return sharedPreferences.getBoolean(KEY_SHOW_BATTERY_OPTIMIZATION_DIALOG, true);
	}

	public static void setBatteryOptimizationDialog(Context context, boolean status) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				GWS_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putBoolean(KEY_SHOW_BATTERY_OPTIMIZATION_DIALOG, status);
		editor.commit();
	}
	
	/**
	 * Empty string when no error was recorded.
	 */
	public static String getErrorGCM(Context context) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				GWS_PREFERENCES, Context.MODE_PRIVATE);
		return sharedPreferences.getString(KEY_GCM_ERROR, "" );
	}

	/**
	 * Stores the error text verbatim, replacing any earlier one.
	 */
	public static void setErrorGCM(Context context, String error) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				GWS_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString(KEY_GCM_ERROR, error);
		editor.commit();
	}
}
