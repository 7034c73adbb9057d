/*
 * Static helpers that turn the server's JSON replies into model objects and turn a few models back
 * into JSON text. Parsing mixes two libraries: Gson maps whole objects, while org.json reads
 * single keys and nested maps. Several methods first pull a nested value out with getString, which
 * in Android's org.json turns a nested object or array into its JSON text, and then hand that text
 * to Gson. The one Gson instance and the emergency type list are the only shared state. Most
 * String overloads catch JSONException, print it and return null, an empty or partial collection,
 * or 0, while the JSONObject overloads pass it on to the caller.
 */
package com.mellator.common.server;

import android.util.Log;

import com.mellator.common.model.EmergencyButton;
import com.mellator.common.model.EmergencyButtonEventLog;
import com.mellator.common.model.EmergencyButtonList;
import com.mellator.common.model.EmergencyNumber;
import com.mellator.common.model.EmergencyNumberList;
import com.mellator.common.model.Error;
import com.mellator.common.model.Message;
import com.mellator.common.model.MessageMd5;
import com.mellator.common.model.PhoneStatus;
import com.mellator.common.model.Receiver;
import com.mellator.common.model.Setting;
import com.mellator.common.model.SmsGateway;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A class for processing json.
 */
public class JsonProcessor {

	private static final String TAG = "JsonProcessor";
	/**
	 * Shared by every Gson parse and serialize call in the class; it holds no per-call data.
	 */
	private static Gson gson = new Gson(); 
	/**
	 * Keys read, in this order, from each country entry, so every mcc or isoCode2 entry yields
	 * three EmergencyNumbers; an entry missing any of them throws JSONException.
	 */
	private static String[] emergencyTypes = {"police","fire","medical"};		
	
	/**
	 * Nothing is caught here, so a Gson parse failure reaches the caller as an unchecked exception
	 * rather than a null result.
	 */
	public static Receiver getReceiver(String json) {
		return gson.fromJson(json, Receiver.class);
	} 
	
	/**
	 * Gson fills the Error's fields from the matching JSON keys.
	 */
	public static Error getLastError(String json) {
		return gson.fromJson(json, Error.class);
	} 	
	
	/**
	 * The result depends on where parsing stops: a missing errorNo or errorText gives null, and a
	 * later failure returns the list with the entries added so far. Example:
	 * {"mcc":{"262":{"police":"110","fire":"112","medical":"112"}}} adds three numbers tagged
	 * "mcc" and "262".
	 */
	public static EmergencyNumberList getEmergencyNumberList(String json) {
		
		EmergencyNumberList emergencyNumberList = null;
		
		try {
			JSONObject jsonObject = new JSONObject(json);
			String errorNo = jsonObject.getString("errorNo");
			String errorText = jsonObject.getString("errorText");
			
			//a list of emergency numbers. one per type, i.e. police, fire, medical
			emergencyNumberList = new EmergencyNumberList(errorNo, errorText);
			
			JSONObject jsonEmergencyPhoneNumbers = jsonObject.getJSONObject("emergencyPhoneNumbers");
			JSONObject jsonMcc = jsonEmergencyPhoneNumbers.getJSONObject("mcc");			
			// names() returns null for an empty object, which then gives no entries.
			JSONArray jsonMccItems = jsonMcc.names();		
			for(int i=0; jsonMccItems != null && i<jsonMccItems.length(); i++) {
				// Object keys come back from names() as strings, so the cast holds.
				String mcc = (String)jsonMccItems.get(i);
				JSONObject jsonNumber = jsonMcc.getJSONObject(mcc);
				for(String emergencyType : emergencyTypes) {				
					String number = jsonNumber.getString(emergencyType);
					emergencyNumberList.add(new EmergencyNumber("mcc", mcc, emergencyType, number));
				}
			}
			
			JSONObject jsonIsoCode = jsonEmergencyPhoneNumbers.getJSONObject("isoCode2");
			JSONArray jsonIsoCodeItems = jsonIsoCode.names();
			for(int i=0; jsonIsoCodeItems != null && i<jsonIsoCodeItems.length(); i++) {
				String isoCode = (String)jsonIsoCodeItems.get(i);
				JSONObject jsonNumber = jsonIsoCode.getJSONObject(isoCode);
				for(String emergencyType : emergencyTypes) {				
					String number = jsonNumber.getString(emergencyType);
					// The tag written is "isocode", not the JSON key "isoCode2", so code that
					// reads these tags must match this spelling.
					emergencyNumberList.add(new EmergencyNumber("isocode", isoCode, emergencyType, number));
				}
			}			

		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return emergencyNumberList;
	}	
	
	/**
	 * Buttons keep their array order. getInt also accepts a numeric string such as "3". A
	 * malformed button stops the loop and leaves the buttons before it in the list.
	 */
	public static EmergencyButtonList getEmergencyButtonList(String json) {
		
		EmergencyButtonList emergencyButtonList = null;
			try {
				JSONObject jsonObject = new JSONObject(json);
				String errorNo = jsonObject.getString("errorNo");
				String errorText = jsonObject.getString("errorText");				
				emergencyButtonList = new EmergencyButtonList(errorNo, errorText);
				JSONArray jsonEmergencyButtons = jsonObject.getJSONArray("emergencyButtons");	
				for(int i=0; i<jsonEmergencyButtons.length(); i++) {
					JSONObject jsonButton = jsonEmergencyButtons.getJSONObject(i);
					String jsonButtonText = jsonButton.getString("buttonText");	
					String jsonEmergencyPhoneNumber = jsonButton.getString("emergencyPhoneNumber");	
					int jsonKey = jsonButton.getInt("key");	
					emergencyButtonList.add(new EmergencyButton(jsonKey, jsonButtonText, jsonEmergencyPhoneNumber));
				}				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		return emergencyButtonList;
	}	
	
	/**
	 * The hash is read from the upper-case key "MD5". If any of the three keys is missing, the
	 * result is null.
	 */
	public static MessageMd5 getMd5(String json) {
		
		MessageMd5 messageMd5 = null;
			try {
				JSONObject jsonObject = new JSONObject(json);
				String errorNo = jsonObject.getString("errorNo");
				String errorText = jsonObject.getString("errorText");			
				String md5 = jsonObject.getString("MD5");
				
				messageMd5 = new MessageMd5(errorNo, errorText, md5);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		return messageMd5;		
	}	
	
	
	public static PhoneStatus getPhoneStatus(String json) {
		PhoneStatus phoneStatus = null;
		
		try {
			JSONObject jsonObject = new JSONObject(json);
			// If "status" holds a nested object, getString returns that object's JSON text, which
			// Gson then parses into PhoneStatus.
			String jsonStatus = jsonObject.getString("status");
			Log.d(TAG,"jsonStatus = " + jsonStatus);
			phoneStatus = gson.fromJson(jsonStatus, PhoneStatus.class);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return phoneStatus;
	}
	
	public static String getPhoneStatusAsJson(PhoneStatus phoneStatus) {
		// Writes the PhoneStatus fields at top level with no "status" wrapper, so the output does
		// not have the shape that getPhoneStatus reads.
		return gson.toJson(phoneStatus);
	}

	/**
	 * Never returns null. A missing "forceSettings" gives an empty map, and a failure part-way
	 * keeps the pairs already read. getString turns non-string values into text, so 5 is stored as
	 * "5".
	 */
	public static HashMap<String, String> getForceSettings(String json) {
		HashMap<String, String> forceSettings = new HashMap<String, String>();
		
		try {
			JSONObject jsonObject = new JSONObject(json);
			
			if (jsonObject.has("forceSettings")) {
				
				JSONObject jsonForceSettings = jsonObject.getJSONObject("forceSettings");
				
				if ( jsonForceSettings != null ) {
					
					JSONArray jsonForceSettingsKeys = jsonForceSettings.names();
					
					// names() is null for an empty object
					for(int i=0; jsonForceSettingsKeys != null && i < jsonForceSettingsKeys.length(); i++) {
						String key = (String)jsonForceSettingsKeys.get(i);
						String value = jsonForceSettings.getString(key);
						forceSettings.put(key, value);
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return forceSettings;
	}	
	
	/**
	 * The array under "receiverMessageKeys" goes to Gson as text, so [3,7] becomes {3, 7}. The
	 * result is null if the key is missing or the JSON is malformed.
	 */
	public static int[] getMessageKeys(String json) {
		int[] keys = null;

		try {
			
			JSONObject jsonObject = new JSONObject(json);

			keys = gson.fromJson(jsonObject.getString("receiverMessageKeys"), int[].class);

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return keys;
	} 
	
	public static Message getMessage(String json) {
		Message message = null;
		
		try {
			JSONObject jsonObject = new JSONObject(json);
			String jsonMessage = jsonObject.getString("receiverMessageOverview");
			message =  gson.fromJson(jsonMessage,Message.class);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return message;
	}
	
	/**
	 * "receiverMessages" maps message keys to message bodies. optJSONObject gives null when the
	 * key is missing or is not an object, and the method then returns an empty list. JSONException
	 * reaches the caller.
	 */
	public static ArrayList<Message> getAllMessages(JSONObject jsonObject) throws JSONException {
		ArrayList<Message> messages = new  ArrayList<Message>();
		
		JSONObject jsonMessages = jsonObject.optJSONObject("receiverMessages");
		if(jsonMessages != null) {
			
			JSONArray jsonMessageKeys = jsonMessages.names();		
			
			// names() is null for an empty object
			for(int i = 0; jsonMessageKeys != null && i < jsonMessageKeys.length(); i++) {
			
				String receiverMessageKeyString = jsonMessageKeys.getString(i);

				String jsonMessage = jsonMessages.getString(receiverMessageKeyString);
										
				// getString at 221 turned the nested body into JSON text, so Gson parses each
				// message on its own.
				Message message = gson.fromJson(jsonMessage,Message.class);
				
				// The map key sets the message key after parsing, so "12": {...} gives key 12
				// whatever the body holds. A non-numeric key throws NumberFormatException, which
				// neither overload catches.
				message.setKey(Integer.parseInt(receiverMessageKeyString));
				
				messages.add(message);				

			}
		}
		
		return messages;
	}	
	
	/**
	 * Malformed JSON gives null here. A well-formed reply with no messages gives an empty list.
	 */
	public static ArrayList<Message> getAllMessages(String json) {
		ArrayList<Message> allMessages = null;
		
		try {
			JSONObject jsonObject = new JSONObject(json);			
			allMessages = getAllMessages(jsonObject);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return allMessages;
	}
	
	/**
	 * The result is null when "redirect" is false and also when either key is missing, so a null
	 * result does not tell which case happened.
	 */
	public static String getRedirectWebLink(String json) {
		String link = null;
		
		try {
			JSONObject jsonObject = new JSONObject(json);
			
			boolean redirect = jsonObject.getBoolean("redirect");
			if(redirect) {
				link = jsonObject.getString("redirectWebLink");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return link;
	}
	
	/**
	 * Values are read from the nested "settings" object. Setting is built only after all seven
	 * reads succeed, so one missing key gives null and never a partly filled Setting.
	 */
	public static Setting getSetting(String json) {
		
		Setting setting = null;
		
		try {
			JSONObject jsonObject = new JSONObject(json);			
			JSONObject jsonSettings = jsonObject.getJSONObject("settings");
			int showRecentOutputMessagesMinSeverity = jsonSettings.getInt("showRecentOutputMessagesMinSeverity");
			int showMaxNumberOfRecentOutputMessages = jsonSettings.getInt("showMaxNumberOfRecentOutputMessages");
			int showMaxNumberOfDaysOldRecentOutputMessages = jsonSettings.getInt("showMaxNumberOfDaysOldRecentOutputMessages");
			boolean showRecentOutputMessageForCurrentCountry = jsonSettings.getBoolean("showRecentOutputMessageForCurrentCountry");
			boolean showRecentOutputMessageForOftenVisitedCountries = jsonSettings.getBoolean("showRecentOutputMessageForOftenVisitedCountries");
			boolean showRecentOutputMessageForAllCountries = jsonSettings.getBoolean("showRecentOutputMessageForAllCountries");
			boolean pushSmsOnHighestSeverity = jsonSettings.getBoolean("pushSmsOnHighestSeverity");
			
			setting = new Setting(
					showRecentOutputMessagesMinSeverity,
					showMaxNumberOfRecentOutputMessages,
					showMaxNumberOfDaysOldRecentOutputMessages,
					showRecentOutputMessageForCurrentCountry,
					showRecentOutputMessageForOftenVisitedCountries,
					showRecentOutputMessageForAllCountries,
					pushSmsOnHighestSeverity);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return setting;
	}	
	
	/**
	 * Writes the same seven keys flat, without the "settings" wrapper that getSetting expects, so
	 * this output cannot be passed back to getSetting unchanged.
	 */
	public static String getSettingAsJson(Setting setting) {
		String jsonResult = null;
		try {
			JSONObject jsonSettingsParameters = new JSONObject();
			jsonSettingsParameters.put("showRecentOutputMessagesMinSeverity", setting.getShowRecentOutputMessagesMinSeverity());
			jsonSettingsParameters.put("showMaxNumberOfRecentOutputMessages", setting.getShowMaxNumberOfRecentOutputMessages());
			jsonSettingsParameters.put("showMaxNumberOfDaysOldRecentOutputMessages", setting.getShowMaxNumberOfDaysOldRecentOutputMessages());
			jsonSettingsParameters.put("showRecentOutputMessageForCurrentCountry", setting.isShowRecentOutputMessageForCurrentCountry());
			jsonSettingsParameters.put("showRecentOutputMessageForOftenVisitedCountries", setting.isShowRecentOutputMessageForOftenVisitedCountries());
			jsonSettingsParameters.put("showRecentOutputMessageForAllCountries", setting.isShowRecentOutputMessageForAllCountries());
			jsonSettingsParameters.put("pushSmsOnHighestSeverity", setting.isPushSmsOnHighestSeverity());
			
			jsonResult = jsonSettingsParameters.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// Logs on every call, including when the result is null.
		Log.d(TAG, "getSettingsAsJson - jsonResult = " + jsonResult);
		
		return jsonResult;
	}	
	
	/**
	 * Copies six fields from the event log into a flat object. Any JSONException from put gives a
	 * null result.
	 */
	public static String getEmergencyButtonEventLogAsJson(EmergencyButtonEventLog emergencyButtonEventLog) {
		
		String jsonResult = null;
		try {
			JSONObject jsonEventLog = new JSONObject();
			jsonEventLog.put("emergencyButtonKey", emergencyButtonEventLog.getEmergencyButtonKey());
			jsonEventLog.put("emergencyButtonEventLogId", emergencyButtonEventLog.getEmergencyButtonEventLogId());	
			jsonEventLog.put("longitude", emergencyButtonEventLog.getLongitude());
			jsonEventLog.put("latitude", emergencyButtonEventLog.getLatitude());	
			jsonEventLog.put("longitudeLatitudeAccuracy", emergencyButtonEventLog.getLongitudeLatitudeAccuracy());	
			jsonEventLog.put("netIsoCode2", emergencyButtonEventLog.getNetIsoCode2());		
			
			jsonResult = jsonEventLog.toString();
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		Log.d(TAG, "getEmergencyButtonEventLogAsJson - jsonResult = " + jsonResult);
		
		return jsonResult;
	}		
	
	
	/**
	 * Reads only the "default" entry of "smsGateways". A missing key throws JSONException to the
	 * caller.
	 */
	public static SmsGateway getSmsGateway(JSONObject jsonObject) throws JSONException {
		JSONObject jsonSmsGateways = jsonObject.getJSONObject("smsGateways");
		String defaultGateway = jsonSmsGateways.getString("default");
		return new SmsGateway(defaultGateway);
	}
	
	public static SmsGateway getSmsGateway(String json) {
		SmsGateway result = null;
		// The input is logged before parsing, so a null json fails here, outside the try.
		Log.d(TAG, "getSmsGateway - = " + json.toString());
		try {
			JSONObject jsonObject = new JSONObject(json);
			result = getSmsGateway(jsonObject);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return result;
	}	
	
	
	
	/**
	 * Missing "filter" or a bad element throws JSONException, unlike the String overload below.
	 */
	public static List<String> getSmsMatchFilter(JSONObject jsonObject) throws JSONException {
		JSONArray jsonSmsFilter = jsonObject.getJSONArray("filter");
		List<String> filter = new LinkedList<String>();
		for(int i = 0; i < jsonSmsFilter.length(); i++) {
			filter.add(jsonSmsFilter.getString(i));
		}
		return filter;
	}
	
	/**
	 * Returns the "appApiPassword" value, or null if the key is missing or the JSON is malformed.
	 */
	public static String getApiPassword(String jsonResult) {
		String result = null;
		try {
			JSONObject jsonObject = new JSONObject(jsonResult);
			
			result = jsonObject.getString("appApiPassword");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}	
	
	public static String getSmsPassword(String jsonResult) {
		String result = null;
		try {
			JSONObject jsonObject = new JSONObject(jsonResult);
			
			result = jsonObject.getString("smsPassword");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}	
	
	/**
	 * Never returns null: malformed JSON gives an empty list, and a failure part-way keeps the
	 * entries read so far.
	 */
	public static List<String> getSmsMatchFilter(String jsonResult) {
		List<String> filters = new LinkedList<String>();
		try {
			JSONObject jsonObject = new JSONObject(jsonResult);
			JSONArray jsonFilters = jsonObject.getJSONArray("filter");
			for(int i=0; i < jsonFilters.length(); i++) {
				filters.add(jsonFilters.getString(i));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return filters;
	}
	
	/**
	 * Starts at 0 and stays 0 on any JSONException, so a missing key, malformed JSON and an
	 * explicit 0 all give the same result.
	 */
	public static Integer getReceiverActive(String jsonResult) {
		Integer result = 0;
		try {
			JSONObject jsonObject = new JSONObject(jsonResult);
			result = jsonObject.getInt("receiverActive");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}	
	
}
