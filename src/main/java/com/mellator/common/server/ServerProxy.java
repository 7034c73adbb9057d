/*
 * Builds form parameter lists for one server endpoint (https, host and path from string resources)
 * and posts them through the injected ServerClient, turning the string replies into JSON, model
 * objects or stored preferences. Methods come in two styles: promise-based ones built on
 * jdeferred, where transport and parse failures reject the returned promise, and blocking ones
 * that throw GwsServerException on the calling thread. Most requests pass through
 * appendStandardParameters, which adds the authenticator, API version, stored receiver key and
 * stored password. The two registration methods add their own authenticator and version instead
 * and save the API and SMS passwords from the response. Several calls also write results back to
 * shared state: message JSON cached in an app-private file with its MD5 kept in preferences,
 * in-app purchase expiry, receiver status flags, and server-sent force settings.
 */
package com.mellator.common.server;

import android.content.Context;

import com.mellator.common.R;
import com.mellator.common.ResultCodes;
import com.mellator.common.model.EmergencyButtonEventLog;
import com.mellator.common.model.EmergencyButtonList;
import com.mellator.common.model.EmergencyNumberList;
import com.mellator.common.model.Message;
import com.mellator.common.model.MessageMd5;
import com.mellator.common.model.PhoneStatus;
import com.mellator.common.model.ReceivedSms;
import com.mellator.common.model.Receiver;
import com.mellator.common.model.Setting;
import com.mellator.common.model.SmsGateway;
import com.mellator.common.util.PhoneStatusUtil;
import com.mellator.common.util.PrefsUtil;
import com.google.code.microlog4android.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.message.BasicNameValuePair;
import org.jdeferred.Deferred;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerProxy {
	/**
	 * App-private file, resolved with getFileStreamPath, that holds the last full message overview
	 * JSON; it is only meaningful together with the message MD5 saved in preferences by
	 * getMessagesForRegion.
	 */
	private static final String MESSAGES_STORE_PATH = "messages.json";
	private static final String TAG = "ServerProxy";
	private static final String SCHEME = "https";
	/**
	 * Every request carries this parameter, and its value selects the server operation, since all
	 * calls except local news go to the same URL.
	 */
	private static final String FUNCTION_NAME_PARAM = "functionName";
	private static final String DEVICE_ID_PARAM = "deviceId";
	private static final String LANGUAGE_ID_PARAM = "languageId";
	private static final String AUTHENTICATION_PARAM = "authenticatestring";
	private static final String PASSWORD_PARAM = "password";
	private static final String API_VERSION_PARAM = "apiVersion";
	private static final String RECEIVER_KEY_PARAM = "receiverKey";
	private static final String PURCHASE_ID_PARAM = "purchaseId";
	private static final String PRODUCTIDENTIFIER_PARAM = "productIdentifier";
	private static final String PURCHASEDATA_PARAM = "purchaseData";
	private static final String SIGNATURE_PARAM = "signature";
	private static final String PHONENUMBER_PARAM = "phoneNumber";
	private static final String VERIFICATIONCODE_PARAM = "verificationCode";
	private static final String FRIEND_SHARING_PARAM = "enable";
	/**
	 * The "[]" suffix lets the same name repeat: updateFriends adds one add[] or remove[] pair per
	 * phone number, and setFriends does the same with friends[].
	 */
	private static final String ADD_FRIENDS_PARAM = "add[]";
	private static final String REMOVE_FRIENDS_PARAM = "remove[]";
	private static final String MD5_PARAM = "md5";
	private static final String REGION_ID_PARAM = "regionId";
	private static final String MESSAGE_KEY_PARAM = "receiverMessageKey";
	private static final String EMERGENCY_BUTTON_EVENTLOG_PARAM = "emergencyButtonEventLog";
	private static final String STATUS_PARAM = "status";
	private static final String REGISTRATION_ID_PARAM = "registrationId";
	
	private static final String RECEIVERACTIVE_PARAM = "receiverActive";
	private static final String PLATFORM_PARAM = "platform";
	private static final String FORMAT_PARAM = "format";
	private static final String RESELLERBRANDING_PARAM = "resellerBrandingId";
	private static final String FRIENDS_PARAM = "friends[]";
	private static final String ALIAS_PARAM = "alias";
	private static final String CONSUMER_CODE_PARAM = "code";

	/**
	 * Used for string resources, PrefsUtil reads and writes, and the messages cache file;
	 * ServerClient's secure posts also receive it.
	 */
	private Context context;

	/**
	 * Performs the HTTP posts: post and postSecure block and return the body, while postAsync and
	 * postSecureAsync return promises of the body string.
	 */
	private ServerClient server;

	private Logger logger;

	/**
	 * Only stores the collaborators and logs; no request is made and no preference is read here.
	 */
	public ServerProxy(Context context, ServerClient server, Logger logger) {
		super();
		this.context = context;

		this.logger = logger;
		this.server = server;

		logger.debug(TAG + " - " + "ServerProxy constructor");

	}

	/**
	 * Port -1 makes the URI use the scheme's default port, and query and fragment are null, so
	 * parameters travel only in the POST body. A URISyntaxException becomes an unchecked
	 * RuntimeException that reaches blocking callers outside GwsServerException.
	 * getSecureJSONWithParameters also calls this synchronously, so there the exception is thrown,
	 * not turned into a rejection.
	 */
	private String getURL() {
		URI uri = null;
		try {
			uri = URIUtils.createURI(SCHEME, context.getString(R.string.host), -1, context.getString(R.string.path),
					null, null);
		} catch (URISyntaxException e) {
			throw new RuntimeException("Faulty URI. Should never happen.");
		}
		return uri.toString();
	}

	/**
	 * Appends authentication parameters to any request to the GWS server.
	 */
	private void appendStandardParameters(List<NameValuePair> params) {
		// Before any receiver is stored, the receiver key stays null and is still added as a pair
		// with a null value, so the four standard parameters are always present.
		Receiver receiver = PrefsUtil.getReceiver(context);
		String receiverKey = null;
		if (receiver != null) {
			receiverKey = receiver.getReceiverKey();
		}
		// These four pairs go after whatever the caller already added, so in each secure request
		// the function-specific parameters come first.
		params.add(new BasicNameValuePair(AUTHENTICATION_PARAM, context.getString(R.string.authenticator)));
		params.add(new BasicNameValuePair(API_VERSION_PARAM, context.getString(R.string.api_version)));
		params.add(new BasicNameValuePair(RECEIVER_KEY_PARAM, receiverKey));
		params.add(new BasicNameValuePair(PASSWORD_PARAM, PrefsUtil.getPassword(context)));
	}

	/**
	 * Shared path for the promise-based secure calls. It appends the standard parameters to the
	 * caller's list in place, so a list should not be reused for a second call. It posts with
	 * postSecureAsync and resolves with the body parsed as a JSONObject. A body that is not a JSON
	 * object rejects with the JSONException, and transport failures are forwarded unchanged. Only
	 * the read-only promise is returned, so callers cannot settle the deferred themselves.
	 */
	Promise<JSONObject, Throwable, Void> getSecureJSONWithParameters(List<NameValuePair> params) {
		appendStandardParameters(params);

		final Deferred<JSONObject, Throwable, Void> d = new DeferredObject<JSONObject, Throwable, Void>();

		server.postSecureAsync(getURL(), params, context).done(new DoneCallback<String>() {
			@Override
			public void onDone(String result) {
				try {
					d.resolve(new JSONObject(result));
				} catch (JSONException e) {
					d.reject(e);
				}
			}
		}).fail(new FailCallback<Throwable>() {
			@Override
			public void onFail(final Throwable t) {
				d.reject(t);
			}
		});

		return d.promise();
	}

	/**
	 * Runs before a receiver key and password exist, so appendStandardParameters is not used.
	 * Authenticator and API version are added directly along with device id, language and
	 * platform, and the request goes through the non-secure postAsync. Both the done and fail
	 * paths reject with the same registration reason code, so callers see a single exception type.
	 */
	public Promise<Receiver, GwsServerException, Void> registerDeviceAsConsumer() {
		final Deferred<Receiver, GwsServerException, Void> d = new DeferredObject<Receiver, GwsServerException, Void>();

		// append query parameters
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair(FUNCTION_NAME_PARAM, "registerConsumerApp"));
		params.add(new BasicNameValuePair(AUTHENTICATION_PARAM, context.getString(R.string.authenticator)));
		params.add(new BasicNameValuePair(API_VERSION_PARAM, context.getString(R.string.api_version)));
		params.add(new BasicNameValuePair(DEVICE_ID_PARAM, PhoneStatusUtil.getDeviceId(context)));
		params.add(new BasicNameValuePair(LANGUAGE_ID_PARAM, context.getString(R.string.language)));
		params.add(new BasicNameValuePair(PLATFORM_PARAM, context.getString(R.string.platform)));

		server.postAsync(getURL(), params).done(new DoneCallback<String>() {

			@Override
			public void onDone(String jsonResponse) {
				try {
					Receiver receiver = JsonProcessor.getReceiver(jsonResponse);
					String apiPassword = JsonProcessor.getApiPassword(jsonResponse);
					// The API and SMS passwords are stored before resolve, so done callbacks
					// already find them in preferences, and later secure calls can read the
					// password through appendStandardParameters.
					PrefsUtil.setApiPassword(context, apiPassword);

					String smsPassword = JsonProcessor.getSmsPassword(jsonResponse);
					PrefsUtil.setSmsPassword(context, smsPassword);
					d.resolve(receiver);
				} catch (Throwable t) {
					// Every failure, whether in the request, in parsing or in storing, is rejected
					// as a GwsServerException with the device registration error.
					d.reject(new GwsServerException(ResultCodes.REASON_DEVICE_REGISTRATION_ERROR, t));
				}
			}

		}).fail(new FailCallback<Throwable>() {
			@Override
			public void onFail(final Throwable t) {
				d.reject(new GwsServerException(ResultCodes.REASON_DEVICE_REGISTRATION_ERROR, t));
			}
		});

		return d.promise();
	}

	/**
	 * Thin wrapper: the raw JSON reply is returned without inspection, and any result checking is
	 * left to the caller.
	 */
	public Promise<JSONObject, Throwable, Void> setPhoneNumber(String phonenumber) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair(FUNCTION_NAME_PARAM, "setPhoneNumber"));
		params.add(new BasicNameValuePair(PHONENUMBER_PARAM, phonenumber));
		return getSecureJSONWithParameters(params);
	}

	public Promise<JSONObject, Throwable, Void> validateVerificationCode(String code) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair(FUNCTION_NAME_PARAM, "validateVerificationCode"));
		params.add(new BasicNameValuePair(VERIFICATIONCODE_PARAM, code));
		return getSecureJSONWithParameters(params);
	}

	/**
	 * The stored region-info MD5 is sent with the request, but the reply is not cached or compared
	 * here; the caller must store a new MD5 if it wants one sent next time.
	 */
	public Promise<JSONObject, Throwable, Void> getRegionInfo() {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair(FUNCTION_NAME_PARAM, "getRegionInfo"));
		params.add(new BasicNameValuePair(MD5_PARAM, PrefsUtil.getRegionInfoMd5(context)));
		return getSecureJSONWithParameters(params);
	}

	/**
	 * Returns the region's messages, using the cache file when the server's MD5 matches the one
	 * sent and rewriting the file otherwise. With useMd5 false, an empty string is sent and the
	 * stored MD5 is not consulted. The promise can resolve with null, see the missing-file case
	 * below, so callers must check for it.
	 */
	public Promise<ArrayList<Message>, Throwable, Void> getMessagesForRegion(final String regionID, final boolean useMd5) {
		final Deferred<ArrayList<Message>, Throwable, Void> d = new DeferredObject<ArrayList<Message>, Throwable, Void>();

		String tmpMd5 = "";

		if (useMd5) {
			// PrefsUtil may return null here. The request still sends an empty string for it, but
			// md5 itself stays null, and String.equals(null) is false, so a null stored MD5 always
			// takes the rewrite branch.
			tmpMd5 = PrefsUtil.getMessageMd5(context);
		}

		// Copied into a final local because the anonymous callback below captures it.
		final String md5 = tmpMd5;

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair(FUNCTION_NAME_PARAM, "getReceiverMessageOverviewForRegion"));
		params.add(new BasicNameValuePair(REGION_ID_PARAM, regionID));
		params.add(new BasicNameValuePair(MD5_PARAM, md5 == null ? "" : md5));

		getSecureJSONWithParameters(params).fail(new FailCallback<Throwable>() {
			@Override
			public void onFail(Throwable t) {
				d.reject(t);
			}
		}).done(new DoneCallback<JSONObject>() {

			@Override
			public void onDone(JSONObject o) {
				try {
					File f = context.getFileStreamPath(MESSAGES_STORE_PATH);
					// A reply without an md5 field throws JSONException, which the catch below
					// turns into a rejection with nothing written.
					String responseMD5 = o.getString("md5");
					// On a match the reply object is replaced by the JSON parsed from the cache
					// file, so both branches pass the same shape to getAllMessages.
					if (responseMD5.equals(md5)) {
						// MD5 same, read messages from system.
						if (!f.exists()) {
							// The MD5 matches but nothing is cached, for example after the file
							// was removed while the preference survived. This is logged and the
							// promise resolves with null instead of a list; calling again with
							// useMd5 false forces a fresh write.
							logger.error(String.format("%s - getMessagesForRegion: regionId=%s md5=%s responseMD5=%s file=%s",
									TAG, regionID, md5, responseMD5, f.toString()));

							d.resolve(null);
							return;
						}

						// Buffer sized to the file length, which assumes the cached file fits in
						// an int-sized array; the bytes are decoded as UTF-8 to match how they
						// were written.
						byte[] data = new byte[(int) f.length()];
						FileInputStream fis = new FileInputStream(f);
						fis.read(data);
						fis.close();
						o = new JSONObject(new String(data, "UTF-8"));
					} else {
						// Not the same MD5, update file on disk and
						// preferences.
						FileOutputStream fos = new FileOutputStream(f);
						fos.write(o.toString().getBytes("UTF-8"));
						fos.close();
						PrefsUtil.setMessageMd5(context, responseMD5);
					}
					ArrayList<Message> messages = JsonProcessor.getAllMessages(o);
					d.resolve(messages);
				} catch (Exception e) {
					d.reject(e);
				}
			}
		});

		return d.promise();
	}

	public Promise<JSONObject, Throwable, Void> getFriends() {
		// append query parameters
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair(FUNCTION_NAME_PARAM, "getFriends"));

		return getSecureJSONWithParameters(params);
	}

	/**
	 * Each number becomes its own repeated pair; empty lists send just the function name, and a
	 * null list throws before any request is made.
	 */
	public Promise<JSONObject, Throwable, Void> updateFriends(ArrayList<String> add, ArrayList<String> remove) {
		// append query parameters
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair(FUNCTION_NAME_PARAM, "updateFriends"));

		for (String addNumber : add) {
			params.add(new BasicNameValuePair(ADD_FRIENDS_PARAM, addNumber));
		}
		for (String removeNumber : remove) {
			params.add(new BasicNameValuePair(REMOVE_FRIENDS_PARAM, removeNumber));
		}

		return getSecureJSONWithParameters(params);
	}

	public Promise<JSONObject, Throwable, Void> setAlias(String alias) {
		// append query parameters
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair(FUNCTION_NAME_PARAM, "setAlias"));
		params.add(new BasicNameValuePair(ALIAS_PARAM, alias));
		return getSecureJSONWithParameters(params);
	}

	public Promise<JSONObject, Throwable, Void> setRegistrationId(String regId) {
		// append query parameters
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair(FUNCTION_NAME_PARAM, "setAndroidRegistrationId"));
		params.add(new BasicNameValuePair(REGISTRATION_ID_PARAM, regId));
		return getSecureJSONWithParameters(params);
	}

	public Promise<JSONObject, Throwable, Void> startFollowMeHome() {
		// append query parameters
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair(FUNCTION_NAME_PARAM, "startFollowMeHome"));
		return getSecureJSONWithParameters(params);
	}

	public Promise<JSONObject, Throwable, Void> stopFollowMeHome() {
		// append query parameters
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair(FUNCTION_NAME_PARAM, "stopFollowMeHome"));
		return getSecureJSONWithParameters(params);
	}

	/**
	 * Same server function as the blocking setReceiverActive; the int is sent as its decimal
	 * string, for example 1 becomes "1".
	 */
	public Promise<JSONObject, Throwable, Void> setServiceEnabled(int enabled) {
		// append query parameters
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair(FUNCTION_NAME_PARAM, "setReceiverActive"));
		params.add(new BasicNameValuePair(RECEIVERACTIVE_PARAM, Integer.toString(enabled)));
		return getSecureJSONWithParameters(params);
	}

	public Promise<JSONObject, Throwable, Void> setFriendSharing(boolean enabled) {
		// append query parameters
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair(FUNCTION_NAME_PARAM, "setFriendSharing"));
		// The boolean is encoded as "1" or "0" rather than "true" or "false".
		params.add(new BasicNameValuePair(FRIEND_SHARING_PARAM, enabled? "1": "0"));
		return getSecureJSONWithParameters(params);
	}

	public Promise<JSONObject, Throwable, Void> setFriends(List<String> phoneNumbers) {
		// append query parameters
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair(FUNCTION_NAME_PARAM, "setFriends"));

		for (String friend : phoneNumbers) {
			params.add(new BasicNameValuePair(FRIENDS_PARAM, friend));
		}

		return getSecureJSONWithParameters(params);
	}

	public Promise<JSONObject, Throwable, Void> getPositionsFromFriends() {
		// append query parameters
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair(FUNCTION_NAME_PARAM, "getPositionsFromFriends"));
		return getSecureJSONWithParameters(params);
	}
	
	/**
	 * Platform and reseller branding are fixed literals here, whereas registerDeviceAsConsumer
	 * reads the platform from resources.
	 */
	public Promise<JSONObject, Throwable, Void> getPurchaseItems() {
		// append query parameters
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair(FUNCTION_NAME_PARAM, "getPurchaseItems"));
		params.add(new BasicNameValuePair(PLATFORM_PARAM, "android"));
		params.add(new BasicNameValuePair(RESELLERBRANDING_PARAM, "CONSUMERAPP"));
		return getSecureJSONWithParameters(params);
	}
	
	public Promise<JSONObject, Throwable, Void> getDeveloperPayload(String productIdentifier) {
		// append query parameters
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair(FUNCTION_NAME_PARAM, "getDeveloperPayload"));
		params.add(new BasicNameValuePair(PRODUCTIDENTIFIER_PARAM, productIdentifier));
		return getSecureJSONWithParameters(params);
	}
	
	public Promise<JSONObject, Throwable, Void> addReceipt(String purchaseData, String signature) {
		// append query parameters
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair(FUNCTION_NAME_PARAM, "addReceipt"));
		params.add(new BasicNameValuePair(PURCHASEDATA_PARAM, purchaseData));
		params.add(new BasicNameValuePair(SIGNATURE_PARAM, signature));
		return getSecureJSONWithParameters(params);
	}
	
	/**
	 * On success, the expiry is stored as now plus daysLeft whole days, and then the full reply is
	 * passed on. A missing or non-integer daysLeft rejects with the JSONException and leaves the
	 * stored expiry unchanged.
	 */
	public Promise<JSONObject, Throwable, Void> redeemCode(String code) {
		
		final Deferred<JSONObject, Throwable, Void> d = new DeferredObject<JSONObject, Throwable, Void>();
		
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair(FUNCTION_NAME_PARAM, "redeemCode"));
		params.add(new BasicNameValuePair(CONSUMER_CODE_PARAM, code));
		Promise<JSONObject, Throwable, Void> p = getSecureJSONWithParameters(params);
		
		p.done(new DoneCallback<JSONObject>() {
			
			@Override
			public void onDone(JSONObject result) {
				try {
					logger.error(result);
					// 86400 * 1000 = 86,400,000 fits in an int, and daysLeft * millisPerDay is
					// evaluated as long, so 30 days gives 2,592,000,000 ms without int overflow; a
					// negative daysLeft yields a date in the past.
					long millisPerDay = 86400 * 1000;
					int daysLeft = result.getInt("daysLeft");
					long expiryEpochMillis = new Date().getTime() + (daysLeft * millisPerDay);
					PrefsUtil.setInAppPurchaseExpiry(context, new Date(expiryEpochMillis));
					d.resolve(result);
				} catch (JSONException e) {
					d.reject(e);
				}
			}
		}).fail(new FailCallback<Throwable>() {

			@Override
			public void onFail(final Throwable result) {
				d.reject(result);
			}

		});
		
		return d.promise();
	}
	
	/**
	 * Same expiry update as redeemCode, but it resolves with the integer day count instead of the
	 * JSON reply.
	 */
	public Promise<Integer, Throwable, Void> getDaysLeft() {
		
		final Deferred<Integer, Throwable, Void> d = new DeferredObject<Integer, Throwable, Void>();
		
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair(FUNCTION_NAME_PARAM, "getDaysLeft"));
		Promise<JSONObject, Throwable, Void> p = getSecureJSONWithParameters(params);
		
		p.done(new DoneCallback<JSONObject>() {
			
			@Override
			public void onDone(JSONObject result) {
				try {
					logger.error(result);
					long millisPerDay = 86400 * 1000;
					int daysLeft = result.getInt("daysLeft");
					long expiryEpochMillis = new Date().getTime() + (daysLeft * millisPerDay);
					PrefsUtil.setInAppPurchaseExpiry(context, new Date(expiryEpochMillis));
					d.resolve(daysLeft);
				} catch (JSONException e) {
					d.reject(e);
				}
			}
		}).fail(new FailCallback<Throwable>() {

			@Override
			public void onFail(final Throwable result) {
				d.reject(result);
			}

		});
		
		return d.promise();
	}
	
	/**
	 * Returns the original promise rather than a new deferred, so preference updates are only a
	 * side effect. A JSON error is logged and never reaches the caller, who still sees success.
	 * Fields are set in order, so those before a missing key are already updated while later ones
	 * keep their old values.
	 */
	public Promise<JSONObject, Throwable, Void> getStatus() {
		
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair(FUNCTION_NAME_PARAM, "getReceiverStatus"));
		
		Promise<JSONObject, Throwable, Void> p = getSecureJSONWithParameters(params);

		p.done(new DoneCallback<JSONObject>() {

			@Override
			public void onDone(JSONObject result) {
				try {
					
					PrefsUtil.setPhoneNumber(context, result.getString("phoneNumber"));
					PrefsUtil.setReceiverActive(context, result.getBoolean("receiverKeyIsActive"));
					PrefsUtil.setPhoneNumberValid(context, result.getBoolean("validPhoneNumber"));
					PrefsUtil.setInitialSmsReceived(context, result.getBoolean("initialSmsReceived"));
					// Follow-me-home counts as active whenever the "since" string is non-empty; an
					// empty value stores false.
					PrefsUtil.setFollowMeHome(context, result.getString("followMeHomeActiveSince").length() > 0);
				} catch (JSONException e) {
					logger.error(TAG + e.toString());
				}
			}
		});

		return p;
	}
	
	/**
	 * Uses a separate path resource and the non-secure postAsync, without the standard
	 * authentication parameters. A URI error here rejects the promise instead of throwing, unlike
	 * getURL.
	 */
	public Promise<JSONObject, Throwable, Void> loadLocalNewsForRegion(final String regionId) {
		
		final Deferred<JSONObject, Throwable, Void> d = new DeferredObject<JSONObject, Throwable, Void>();
		
		URI uri = null;
		try {
			uri = URIUtils.createURI(SCHEME, context.getString(R.string.host), -1, context.getString(R.string.local_news_path),
					null, null);
		} catch (URISyntaxException e) {
			d.reject(new RuntimeException("Faulty URI. Should never happen."));
			return d.promise();
		}
		
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair(REGION_ID_PARAM, regionId));
		params.add(new BasicNameValuePair(FORMAT_PARAM, "json"));
		
		server.postAsync(uri.toString(), params).done(new DoneCallback<String>() {

			@Override
			public void onDone(final String result) {
				try {
					d.resolve(new JSONObject(result));
				} catch (JSONException e) {
					d.reject(e);
				}
			}
		}).fail(new FailCallback<Throwable>() {

			@Override
			public void onFail(final Throwable t) {
				d.reject(t);
			}
		});
		
		return d.promise();
	}

	/**
	 * Register a new receiver in the GWS server.
	 */
	public Receiver registerNewReceiver() throws GwsServerException {
		logger.debug(TAG + " - " + "registerNewReceiver");
		// append query parameters
		List<NameValuePair> qparams = new ArrayList<NameValuePair>();
		// Builds its own authentication pairs as registerDeviceAsConsumer does, and adds the
		// stored subscription id as the purchase id; no platform is sent.
		qparams.add(new BasicNameValuePair(FUNCTION_NAME_PARAM, "registerNewReceiver"));
		qparams.add(new BasicNameValuePair(AUTHENTICATION_PARAM, context.getString(R.string.authenticator)));
		qparams.add(new BasicNameValuePair(API_VERSION_PARAM, context.getString(R.string.api_version)));
		qparams.add(new BasicNameValuePair(PURCHASE_ID_PARAM, PrefsUtil.getSubscriptionId(context)));
		qparams.add(new BasicNameValuePair(DEVICE_ID_PARAM, PhoneStatusUtil.getDeviceId(context)));
		qparams.add(new BasicNameValuePair(LANGUAGE_ID_PARAM, context.getString(R.string.language)));

		try {
			// Blocking plain post, so this must not run on a thread that cannot wait on the
			// network.
			String jsonResponse = server.post(getURL(), qparams);
			Receiver receiver = JsonProcessor.getReceiver(jsonResponse);
			String apiPassword = JsonProcessor.getApiPassword(jsonResponse);
			PrefsUtil.setApiPassword(context, apiPassword);

			String smsPassword = JsonProcessor.getSmsPassword(jsonResponse);
			PrefsUtil.setSmsPassword(context, smsPassword);

			return receiver;
		} catch (GwsServerException e) {
			// Only a GwsServerException raised in this block is given the registration error
			// before being rethrown. As in registerDeviceAsConsumer, both passwords are stored
			// before the receiver is returned.
			e.setReason(ResultCodes.REASON_DEVICE_REGISTRATION_ERROR);
			throw e;
		}
	}

	/**
	 * Get the api password for the receiver from the GWS server.
	 */
	public String getApiPassword() throws GwsServerException {
		logger.debug(TAG + " getApiPassword");

		List<NameValuePair> qparams = new ArrayList<NameValuePair>();
		qparams.add(new BasicNameValuePair(FUNCTION_NAME_PARAM, "getApiPassword"));
		appendStandardParameters(qparams);

		try {
			// Sent with the non-secure post, unlike getSmsPassword; the value is returned but not
			// stored in preferences.
			String jsonResponse = server.post(getURL(), qparams);
			return JsonProcessor.getApiPassword(jsonResponse);
		} catch (GwsServerException e) {
			throw e;
		}
	}

	/**
	 * Get the sms password for the receiver from the GWS server.
	 */
	public String getSmsPassword() throws GwsServerException {
		logger.debug(TAG + " getSmsPassword");

		List<NameValuePair> qparams = new ArrayList<NameValuePair>();
		qparams.add(new BasicNameValuePair(FUNCTION_NAME_PARAM, "getSmsPassword"));
		appendStandardParameters(qparams);

		try {

			// Secure post; as with the other blocking getters, the catch only rethrows, so
			// GwsServerException and unchecked exceptions reach the caller unchanged.
			String jsonResponse = server.postSecure(getURL(), qparams, context);
			return JsonProcessor.getSmsPassword(jsonResponse);
		} catch (GwsServerException e) {
			throw e;
		}
	}

	/**
	 * Get the emergency number list of the receiver from the GWS server.
	 */
	public EmergencyNumberList getEmergencyNumberList() throws GwsServerException {
		logger.debug(TAG + " - " + "getEmergencyNumberList");

		List<NameValuePair> qparams = new ArrayList<NameValuePair>();
		qparams.add(new BasicNameValuePair(FUNCTION_NAME_PARAM, "getEmergencyPhoneNumbers"));
		appendStandardParameters(qparams);

		try {
			// The reply is handed directly to JsonProcessor, and this method adds no validation of
			// its own.
			String jsonResponse = server.postSecure(getURL(), qparams, context);

			return JsonProcessor.getEmergencyNumberList(jsonResponse);
		} catch (GwsServerException e) {
			throw e;
		}
	}

	/**
	 * Get info on the receiver's emergency buttons from the GWS server.
	 */
	public EmergencyButtonList getEmergencyButtonList() throws GwsServerException {
		logger.debug(TAG + " - " + "getEmergencyButtonList");

		List<NameValuePair> qparams = new ArrayList<NameValuePair>();
		qparams.add(new BasicNameValuePair(FUNCTION_NAME_PARAM, "getEmergencyButtons"));
		appendStandardParameters(qparams);

		try {
			String jsonResponse = server.postSecure(getURL(), qparams, context);

			return JsonProcessor.getEmergencyButtonList(jsonResponse);
		} catch (GwsServerException e) {
			throw e;
		}
	}

	/**
	 * Get the MD5 checksum of all message configuration for the receiver from
	 * the GWS server.
	 */
	public MessageMd5 getReceiverMessagesMd5() throws GwsServerException {
		logger.debug(TAG + " - " + "getReceiverMessagesMd5");

		List<NameValuePair> qparams = new ArrayList<NameValuePair>();
		qparams.add(new BasicNameValuePair(FUNCTION_NAME_PARAM, "getReceiverMessagesMD5"));
		appendStandardParameters(qparams);

		try {
			String jsonResponse = server.postSecure(getURL(), qparams, context);

			MessageMd5 messageMd5 = JsonProcessor.getMd5(jsonResponse);

			// Handle force settings loaded from the server.
			HashMap<String, String> forceSettings = JsonProcessor.getForceSettings(jsonResponse);
			PrefsUtil.handleForceSettings(context, forceSettings);

			return messageMd5;
		} catch (GwsServerException e) {
			throw e;
		}
	}

	/**
	 * Get all currently configured message keys for the receiver from the GWS
	 * server.
	 */
	public int[] getReceiverMessageKeys() throws GwsServerException {
		logger.debug(TAG + " - " + "getReceiverMessageKeys");

		List<NameValuePair> qparams = new ArrayList<NameValuePair>();
		qparams.add(new BasicNameValuePair(FUNCTION_NAME_PARAM, "getReceiverMessageKeys"));
		appendStandardParameters(qparams);

		try {
			String jsonResponse = server.postSecure(getURL(), qparams, context);

			return JsonProcessor.getMessageKeys(jsonResponse);
		} catch (GwsServerException e) {
			throw e;
		}
	}

	/**
	 * Get the full message data for all configured messages of the receiver
	 * from the GWS server.
	 */
	public ArrayList<Message> getReceiverMessageOverviewForAllReceiverMessageKeys() throws GwsServerException {
		logger.debug(TAG + " - " + "getReceiverMessageOverviewForAllReceiverMessageKeys");

		List<NameValuePair> qparams = new ArrayList<NameValuePair>();
		qparams.add(new BasicNameValuePair(FUNCTION_NAME_PARAM, "getReceiverMessageOverviewForAllReceiverMessageKeys"));
		appendStandardParameters(qparams);

		logger.debug(TAG + " - " + "before calling server.");

		try {
			String jsonResponse = server.postSecure(getURL(), qparams, context);
			logger.debug(TAG + " - " + "Got response:" + jsonResponse);
			// One request returns every configured message, whereas getReceiverMessageOverview
			// fetches a single key.
			ArrayList<Message> messages = JsonProcessor.getAllMessages(jsonResponse);
			logger.debug(TAG + " - " + "Messages parsed size:" + messages.size());
			return messages;
		} catch (GwsServerException e) {
			throw e;
		}
	}

	/**
	 * Get the full message data for a given message of the receiver from the
	 * GWS server.
	 */
	public Message getReceiverMessageOverview(int messageKey) throws GwsServerException {
		logger.debug(TAG + " - " + "getReceiverMessageOverview");

		List<NameValuePair> qparams = new ArrayList<NameValuePair>();
		qparams.add(new BasicNameValuePair(FUNCTION_NAME_PARAM, "getReceiverMessageOverview"));
		qparams.add(new BasicNameValuePair(MESSAGE_KEY_PARAM, Integer.toString(messageKey)));
		appendStandardParameters(qparams);

		try {
			String jsonResponse = server.postSecure(getURL(), qparams, context);

			Message message = JsonProcessor.getMessage(jsonResponse);
			// The key is set from the argument, so the returned message carries the requested key
			// whatever the parsed reply held.
			message.setKey(messageKey);

			return message;

		} catch (GwsServerException e) {
			throw e;
		}
	}

	/**
	 * Send the given phone status to the GWS server.
	 */
	public void setPhoneStatus(PhoneStatus phoneStatus) throws GwsServerException {
		logger.debug(TAG + " - " + "setPhoneStatus");

		// The status is serialized before any parameter is built, so a serialization error is
		// raised before a request is sent.
		String jsonPhoneStatus = JsonProcessor.getPhoneStatusAsJson(phoneStatus);

		List<NameValuePair> qparams = new ArrayList<NameValuePair>();
		qparams.add(new BasicNameValuePair(FUNCTION_NAME_PARAM, "setPhoneStatus"));
		qparams.add(new BasicNameValuePair(STATUS_PARAM, jsonPhoneStatus));
		appendStandardParameters(qparams);

		try {
			String jsonResponse = server.postSecure(getURL(), qparams, context);

			// Handle force settings loaded from the server.
			HashMap<String, String> forceSettings = JsonProcessor.getForceSettings(jsonResponse);
			PrefsUtil.handleForceSettings(context, forceSettings);

		} catch (GwsServerException e) {
			throw e;
		}
	}

	/**
	 * Get all user settings configured on the GWS server.
	 */
	public Setting getSettings() throws GwsServerException {
		logger.debug(TAG + " - " + "getSettings");

		List<NameValuePair> qparams = new ArrayList<NameValuePair>();
		qparams.add(new BasicNameValuePair(FUNCTION_NAME_PARAM, "getSettings"));
		appendStandardParameters(qparams);

		try {
			String jsonResponse = server.postSecure(getURL(), qparams, context);

			return JsonProcessor.getSetting(jsonResponse);
		} catch (GwsServerException e) {
			throw e;
		}
	}

	/**
	 * Get a list of sms gateway numbers from the GWS server.
	 */
	public SmsGateway getSmsGateways() throws GwsServerException {
		logger.debug(TAG + " - " + "getSmsGateways");

		List<NameValuePair> qparams = new ArrayList<NameValuePair>();
		qparams.add(new BasicNameValuePair(FUNCTION_NAME_PARAM, "getSmsGateways"));
		appendStandardParameters(qparams);

		try {
			String jsonResponse = server.postSecure(getURL(), qparams, context);

			return JsonProcessor.getSmsGateway(jsonResponse);
		} catch (GwsServerException e) {
			throw e;
		}
	}
	
	/**
	 * Async counterpart of getSmsGateways, using the same server function. It resolves with the
	 * "smsGateways" object re-serialized as a string, and a reply without that object rejects with
	 * the JSONException.
	 */
	public Promise<String, Throwable, Void> getSmsGateway() {
		final DeferredObject<String, Throwable, Void> deferred = new DeferredObject<String, Throwable, Void>();
		
		List<NameValuePair> qparams = new ArrayList<NameValuePair>();
		qparams.add(new BasicNameValuePair(FUNCTION_NAME_PARAM, "getSmsGateways"));
		
		getSecureJSONWithParameters(qparams).done(new DoneCallback<JSONObject>() {
			
			@Override
			public void onDone(JSONObject result) {
				try {
					deferred.resolve(result.getJSONObject("smsGateways").toString());
				} catch (JSONException e) {
					deferred.reject(e);
				}
			}
		}).fail(new FailCallback<Throwable>() {

			@Override
			public void onFail(Throwable result) {
				deferred.reject(result);
			}
		});
		
		return deferred.promise();
	}

	/**
	 * Get a path/link to a web page the receiver can use to access its
	 * information on the GWS server.
	 * 
	 * @throws GwsServerException
	 */
	public String getRedirectWebLink() throws GwsServerException {
		logger.debug(TAG + " - " + "getRedirectWebLink");

		List<NameValuePair> qparams = new ArrayList<NameValuePair>();
		qparams.add(new BasicNameValuePair(FUNCTION_NAME_PARAM, "getRedirectWebLink"));
		appendStandardParameters(qparams);

		try {
			String jsonResponse = server.postSecure(getURL(), qparams, context);

			return JsonProcessor.getRedirectWebLink(jsonResponse);
		} catch (GwsServerException e) {
			throw e;
		}
	}

	/**
	 * Activate or deactivate the receiver on the GWS server.
	 * 
	 * @throws GwsServerException
	 */
	public Boolean setReceiverActive(int receiverActive) throws GwsServerException {
		logger.debug(TAG + " - " + "setReceiverActive");

		List<NameValuePair> qparams = new ArrayList<NameValuePair>();
		qparams.add(new BasicNameValuePair(FUNCTION_NAME_PARAM, "setReceiverActive"));
		qparams.add(new BasicNameValuePair(RECEIVERACTIVE_PARAM, Integer.toString(receiverActive)));
		appendStandardParameters(qparams);

		try {
			// The reply body is ignored; success is inferred from the absence of a thrown
			// exception.
			server.postSecure(getURL(), qparams, context);
			// Simply return true if server doesn't throw error.
			return true;
		} catch (GwsServerException e) {
			throw e;
		}
	}

	/**
	 * Get the current active state of the receiver.
	 * 
	 * @return Integer of the receiver's active state.
	 * @throws GwsServerException
	 */
	public Integer getReceiverActive() throws GwsServerException {
		logger.debug(TAG + " - " + "setReceiverActive");

		List<NameValuePair> qparams = new ArrayList<NameValuePair>();
		qparams.add(new BasicNameValuePair(FUNCTION_NAME_PARAM, "getReceiverActive"));
		appendStandardParameters(qparams);

		try {
			// The reply is parsed into the boxed Integer state by JsonProcessor.
			String jsonResponse = server.postSecure(getURL(), qparams, context);

			return JsonProcessor.getReceiverActive(jsonResponse);
		} catch (GwsServerException e) {
			throw e;
		}
	}

	/**
	 * Send an alert to the server for the given button event.
	 * 
	 * @param emergencyButtonEventLog
	 *            button event for logging the emergency status.
	 * @throws GwsServerException
	 */
	public void setEmergency(EmergencyButtonEventLog emergencyButtonEventLog) throws GwsServerException {
		logger.debug(TAG + " - " + "setEmergency");

		List<NameValuePair> qparams = new ArrayList<NameValuePair>();
		qparams.add(new BasicNameValuePair(FUNCTION_NAME_PARAM, "setEmergency"));

		// The whole event log is sent as one JSON-encoded parameter value.
		String jsonEmergencyButtonEventLog = JsonProcessor.getEmergencyButtonEventLogAsJson(emergencyButtonEventLog);
		qparams.add(new BasicNameValuePair(EMERGENCY_BUTTON_EVENTLOG_PARAM, jsonEmergencyButtonEventLog));
		appendStandardParameters(qparams);

		try {
			String jsonResponse = server.postSecure(getURL(), qparams, context);
			logger.debug("Sent emergency got response:" + jsonResponse);
		} catch (GwsServerException e) {
			throw e;
		}
	}

	/**
	 * Send a received SMS to the server. Null may be passed as the
	 * ReceivedSms parameter; in that case only the current network MCC and
	 * MNC are sent.
	 * 
	 * @param sms to be posted to the server.
	 * @throws GwsServerException
	 */
	public void putReceivedSms(ReceivedSms sms) throws GwsServerException {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair(FUNCTION_NAME_PARAM, "putReceivedSms"));

		if (sms == null) {
			// PING: Empty SMS token.

			logger.debug(TAG + " - " + "putReceivedSms (no sms)");

			// For PING include MCC & MNC.
			params.add(new BasicNameValuePair("netMcc", PhoneStatusUtil.getNetMcc(context)));
			// For a null sms, the network MCC and MNC come from PhoneStatusUtil at call time
			// rather than from an SMS.
			params.add(new BasicNameValuePair("netMnc", PhoneStatusUtil.getNetMnc(context)));
		} else {

			// This is an actual Warning SMS token. Notify the server as normal.

			logger.debug(TAG + " - " + "putReceivedSms " + sms.getSenderAddress() + " " + sms.getBody());

			params.add(new BasicNameValuePair("senderAddr", sms.getSenderAddress()));
			params.add(new BasicNameValuePair("smsc", sms.getSmsc()));
			// Both timestamps are sent as decimal strings of their long values.
			params.add(new BasicNameValuePair("smscTimestamp", Long.toString(sms.getSmscTimeStamp())));
			params.add(new BasicNameValuePair("timestamp", Long.toString(sms.getTimeStamp())));
			params.add(new BasicNameValuePair("body", sms.getBody()));
			params.add(new BasicNameValuePair("netMcc", sms.getNetMCC()));
			params.add(new BasicNameValuePair("netMnc", sms.getNetMNC()));
		}

		// Appended after either branch, so ping and real SMS requests carry the same
		// authentication.
		appendStandardParameters(params);

		try {
			String jsonResponse = server.postSecure(getURL(), params, context);

			// Handle force settings loaded from the server.
			HashMap<String, String> forceSettings = JsonProcessor.getForceSettings(jsonResponse);
			PrefsUtil.handleForceSettings(context, forceSettings);

		} catch (GwsServerException e) {
			throw e;
		}
	}

	/**
	 * Get sms filter mask to use for comparing sms received by the phone.
	 */
	public List<String> getSmsMatchFilter() throws GwsServerException {
		// append query parameters
		List<NameValuePair> qparams = new ArrayList<NameValuePair>();
		qparams.add(new BasicNameValuePair(FUNCTION_NAME_PARAM, "getSmsMatchFilter"));
		appendStandardParameters(qparams);

		try {
			String jsonResponse = server.postSecure(getURL(), qparams, context);
			// The filter is parsed before the raw reply is logged, so a parse failure skips the
			// debug line.
			List<String> filter = JsonProcessor.getSmsMatchFilter(jsonResponse);
			logger.debug("getSmsMatchFilter:" + jsonResponse);
			return filter;
		} catch (GwsServerException e) {
			throw e;
		}
	}
}
