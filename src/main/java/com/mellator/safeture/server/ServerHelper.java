/*
 * Keeps local data in step with the server behind a ServerProxy: it downloads a region's messages
 * and saves them with DbAdapter, compares message MD5 values to spot changes, sends the phone
 * status with retries, pushes the phone numbers of favorite contacts, and saves the SMS gateway
 * and region info. The promise-returning methods hand back the proxy's own promise after adding
 * callbacks that persist the result, so callers chain on after that work is registered. The
 * DbAdapter opened for a message sync is closed in that sync's done or fail callback, not in the
 * calling method.
 */
package com.mellator.safeture.server;

import android.content.Context;
import android.util.Log;

import com.mellator.common.ResultCodes;
import com.mellator.common.db.DbAdapter;
import com.mellator.common.model.Favorite;
import com.mellator.common.model.Message;
import com.mellator.common.model.MessageMd5;
import com.mellator.common.model.PhoneStatus;
import com.mellator.common.server.GwsServerException;
import com.mellator.common.server.ServerProxy;
import com.mellator.common.util.PrefsUtil;
import com.mellator.common.util.Util;
import com.mellator.safeture.app.ContactsInfo;
import com.mellator.safeture.model.Region;
import com.google.code.microlog4android.Logger;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jdeferred.Deferred;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerHelper {

	/** The logger. */
	private Logger logger;

	/** LOG identifier tag. */
	private static final String TAG = "ServerHelper";

	/**
	 * Does every network call; the helper itself holds no server state beyond this reference and
	 * the logger.
	 */
	private ServerProxy proxy;

	/**
	 * Instantiates a new server helper.
	 * 
	 * @param logger
	 *            the logger
	 */
	public ServerHelper(Logger logger, ServerProxy proxy) {
		this.proxy = proxy;
		this.logger = logger;
	}

	/**
	 * Check event updates and persist.
	 *
	 * @param context
	 *            the context
	 * @return the promise
	 */
	public Promise<ArrayList<Message>, Throwable, Void> checkEventUpdatesAndPersist(
			final Context context, String regionId) {
		final Deferred<ArrayList<Message>, Throwable, Void> deferred = new DeferredObject<ArrayList<Message>, Throwable, Void>();
		// A missing region is rejected at once, before any database is opened, so nothing needs
		// closing on this path.
		if (regionId == null) {
			// error code for a missing region id
			deferred.reject(new GwsServerException(ResultCodes.REASON_UNKNOWN));
			return deferred.promise();
		}
		logger.debug("ServerHelper checkAndPersistMessages: " + regionId);

		// Stays open across the asynchronous request and is closed by whichever of the two
		// callbacks below runs.
		final DbAdapter dbAdapter = new DbAdapter(context);
		dbAdapter.open();
		// Keys are captured before the request so the done callback can compare what was stored
		// with what the server now returns.
		final int[] keysInDb = Util.convertIntegers(dbAdapter
				.getAllMessageKeys());

		logger.debug("ServerHelper - checkAndPersistMessages - keysInDb = "
				+ Arrays.toString(keysInDb));

		String currentRegionId = "";
		try {
			currentRegionId = Region.getInstance(context)
					.getRegionByISO(PrefsUtil.getCountry(context).getIsoCode())
					.getString("regionId");
		} catch (JSONException e1) {
			deferred.reject(e1);
		}

		boolean activeMD5;
		// The MD5 flag is set only when the requested region equals the region of the stored
		// country, e.g. a request for the user's own region passes true, while a lookup for
		// another region passes false.
		if (regionId.equals(currentRegionId)) {
			activeMD5 = true;
		} else {
			activeMD5 = false;
		}

		// Later done callbacks on this returned promise receive the same list after it has been
		// pruned below, so callers see only new messages.
		return proxy
				.getMessagesForRegion(regionId, activeMD5)
				.done(new DoneCallback<ArrayList<Message>>() {
					@Override
					public void onDone(ArrayList<Message> messages) {
						logger.debug("ServerHelper - getMessagesForRegion - onDone");
						// Remove messages no longer on the server
						ArrayList<Integer> ids2Remove = getOldKeysInDb(
								keysInDb, messages);
						// Deleting first means messages dropped on the server disappear locally
						// even when nothing new arrives.
						for (int i = 0; i < ids2Remove.size(); i++) {
							dbAdapter.deleteMessage(ids2Remove.get(i));
						}
						ArrayList<Integer> newReceiverMessageKeys = dbAdapter
								.addOrUpdateMessages(messages);
						
						// keep only the messages whose keys were returned as new
						
						Iterator<Message> messageIter = messages.iterator();
						// Removes, in place, every message whose key was not returned by
						// addOrUpdateMessages; the iterator's remove keeps the loop valid while
						// shrinking the list.
						while (messageIter.hasNext()){
							Message message = messageIter.next();
							boolean activeID = false;
							for (int i = 0; i < newReceiverMessageKeys.size(); i++) {
								if (message.getKey() == newReceiverMessageKeys.get(i).intValue())
									activeID = true;
							}
							if (! activeID){
								messageIter.remove();							
							}
						}

							logger.debug("ServerHelper - newReceiverMessageKeys:"
									+ newReceiverMessageKeys.size());
						dbAdapter.close();

						// The timestamp and the downloading flag are updated only on success; the
						// fail callback leaves both untouched.
						String currentTime = Util.getCurrentTime();
						PrefsUtil.setLastReceiverMessagesUpdateTimestamp(
								context, currentTime);

						PrefsUtil.setDownloadingAlerts (context, false);
					}
				}).fail(new FailCallback<Throwable>() {
					@Override
					public void onFail(Throwable e) {
						logger.debug("ServerHelper - getMessagesForRegion - "
								+ regionId + " failed ");
						e.printStackTrace();
						dbAdapter.close();
					}
				});
	}

	public boolean hasNewEvents(Context context) throws GwsServerException {
		return eventsUpdated(context);
	}

	/**
	 * Reports a change whenever either MD5 is missing or the two differ, so a first run with no
	 * stored value always counts as updated; the new MD5 is not saved here.
	 */
	public boolean eventsUpdated(Context context) throws GwsServerException {
		boolean eventsUpdated;

		String oldMd5 = PrefsUtil.getMessageMd5(context);
		logger.debug("ServerHelper - eventsUpdated - old MD5 = " + oldMd5);

		MessageMd5 newMd5 = proxy.getReceiverMessagesMd5();

		logger.debug("ServerHelper - eventsUpdated - new MD5 = " + newMd5);

		if (oldMd5 == null || newMd5 == null || !oldMd5.equals(newMd5.getMd5())) {
			eventsUpdated = true;
		} else {
			eventsUpdated = false;
		}

		logger.debug("ServerHelper - eventsUpdated - result = " + eventsUpdated);

		return eventsUpdated;
	}

	/**
	 * Gets the old keys in db.
	 * 
	 * @param keysInDb
	 *            the keys in db
	 * @param messages
	 *            the messages
	 * @return the old keys in db
	 */
	public ArrayList<Integer> getOldKeysInDb(int[] keysInDb,
			ArrayList<Message> messages) {
		// Returns keys held locally but absent from the server list, e.g. stored [1,2,3] against
		// server keys [2,3,4] gives [1]; duplicates in keysInDb are each reported.
		ArrayList<Integer> oldKeysInDb = new ArrayList<Integer>();

		ArrayList<Integer> newKeysOnServer = new ArrayList<Integer>();
		for (Message messageItem : messages) {
			newKeysOnServer.add(messageItem.getKey());
		}

		for (int i = 0; i < keysInDb.length; i++) {
			if (!newKeysOnServer.contains(keysInDb[i])) {
				oldKeysInDb.add(keysInDb[i]);
			}
		}
		return oldKeysInDb;
	}

	/**
	 * Gets the new keys on server.
	 * 
	 * @param keysInDb
	 *            the keys in db
	 * @param keysOnServer
	 *            the keys on server
	 * @return the new keys on server
	 */
	public ArrayList<Integer> getNewKeysOnServer(int[] keysInDb,
			int[] keysOnServer) {
		// Sorts the caller's keysInDb array in place. The result is every server key not in
		// keysInDb, in its original order, and a null array gives an empty list.
		ArrayList<Integer> newKeysOnServer = new ArrayList<Integer>();
		Arrays.sort(keysInDb);
		if (keysOnServer != null) {
			for (int i = 0; i < keysOnServer.length; i++) {
				// binarySearch returns a negative value only for an absent key, e.g. stored
				// [5,1,3] sorted to [1,3,5] with server keys [3,4] yields [4].
				if (Arrays.binarySearch(keysInDb, keysOnServer[i]) < 0)
					newKeysOnServer.add(keysOnServer[i]);
			}
		}

		return newKeysOnServer;
	}

	/**
	 * Send a phone status to server.
	 * 
	 * @param context
	 *            the context
	 * @param phoneStatus
	 *            the phone status
	 * @return true, if successful
	 */
	public boolean sendPhoneStatus(Context context, PhoneStatus phoneStatus) {
		// Blocks the calling thread: each failure waits one Util.ONE_MINUTE sleep, including the
		// third, so three failures return false after three sleeps.
		boolean retval = true;

		logger.debug("ServerHelper - sendPhoneStatus");

		boolean bRun = true;
		int nTimes = 3;
		while (bRun) {
			try {
				proxy.setPhoneStatus(phoneStatus);
				bRun = false;
			} catch (GwsServerException e) {
				logger.debug("ServerHelper - sendPhoneStatus - "
						+ "Failed network - retry" + nTimes);
				// Counts down 3, 2, 1, 0; reaching zero ends the loop with a false result.
				nTimes--;
				// Sleep for 60s.
				try {
					Thread.sleep(Util.ONE_MINUTE);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				if (nTimes == 0) {
					bRun = false;
					retval = false;
				}
			}

		}
		// Written whether or not the send succeeded.
		PrefsUtil.setLastPhoneStatusTimestamp(context,
				System.currentTimeMillis());

		return retval;
	}

	/**
	 * Sets the receiver active.
	 * 
	 * @param context
	 *            the context
	 * @param status
	 *            the status
	 * @return true, if successful
	 */
	public boolean setReceiverActive(Context context, int status) {
		// Network failures are turned into a false result rather than thrown, unlike
		// getReceiverActive, which rethrows them.
		boolean retval = true;

		try {
			proxy.setReceiverActive(status);
		} catch (GwsServerException e) {
			retval = false;
			logger.debug("ServerHelper - setReceiverActive - "
					+ "Failed network");
		}

		return retval;
	}

	/**
	 * Gets the receiver active.
	 * 
	 * @param context
	 *            the context
	 * @return the receiver active
	 * @throws GwsServerException
	 */
	public int getReceiverActive(Context context) throws GwsServerException {
		int status;

		try {
			status = proxy.getReceiverActive();
		} catch (GwsServerException e) {
			logger.debug("ServerHelper - setReceiverActive - "
					+ "Failed network");
			// Rethrown after logging so the caller decides how to handle the failure.
			throw e;
		}

		return status;
	}

	/**
	 * Sets the friends.
	 * 
	 * @param context
	 *            the context
	 */
	public void setFriends(Context context) {
		DbAdapter dbAdapter = new DbAdapter(context);
		try {
			dbAdapter.open();
			Favorite[] favorites = dbAdapter.getFavorites();
			ArrayList<String> phoneNumbers = new ArrayList<String>();
			List<Long> ids = ContactsInfo.readAllContactIds(context);

			// Favorites whose contact no longer exists are deleted; disabled favorites are kept
			// but add no numbers to the list sent.
			for (Favorite favorite : favorites) {
				if (!ids.contains(favorite.getContactId())) {
					dbAdapter.deleteFavorite(favorite.getContactId());
				} else {
					if (favorite.isEnabled()) {
						Map<String, String> numbers = ContactsInfo
								.getPhoneNumbersForContact(context,
										favorite.getContactId());
						List<String> stored = dbAdapter
								.getPhoneNumbersForContact(favorite
										.getContactId());

						// A favorite with no stored numbers is deleted rather than kept empty.
						if (stored.size() == 0) {
							logger.info("No numbers do remove!");
							dbAdapter.deleteFavorite(favorite.getContactId());
						} else {
							for (String s : stored) {
								// Stored numbers that no longer match any of the contact's current
								// numbers are removed; the rest are collected for the server.
								if (!numbers.containsValue(s)) {

									dbAdapter.removePhoneNumberForContact(
											favorite.getContactId(), s);
								} else {
									phoneNumbers.add(s);
								}
							}
						}
					}
				}
			}

			logger.info("setFriends returned:" + phoneNumbers);
			// Sends the full list each time, so an empty list is sent when no enabled favorite
			// keeps a number.
			proxy.setFriends(phoneNumbers);
		} finally {
			// Closes the adapter even if the server call or a contact lookup throws.
			dbAdapter.close();
		}
	}

	/**
	 * Get SMS gateway from server
	 * 
	 * @param context
	 */
	public Promise<String, Throwable, Void> getSMSGateway(final Context context) {

		// Only success is handled here; a failed request leaves the saved gateway unchanged and is
		// left to the caller's own fail callback.
		return proxy.getSmsGateway()
				.done(new DoneCallback<String>() {
					@Override
					public void onDone(String result) {
						Log.d(TAG, result);
						PrefsUtil.setSmsGateway(context, result);
						return;
					}
				});

	}

	/**
	 * Get Region information from server
	 * 
	 * @param context
	 */
	public Promise<JSONObject, Throwable, Void> getRegionInfo(
			final Context context) {
		Log.i(TAG, "Get region info");
		return proxy.getRegionInfo()
				.done(new DoneCallback<JSONObject>() {
					@Override
					public void onDone(JSONObject regionInfo) {
						String md5;

						// Without an MD5 the cached region data is dropped and nothing is written
						// to disk.
						if (!regionInfo.has("md5")) {
							// md5 not sent, invalidate Cache
							Region.getInstance(context).invalidateData();
						} else {
							try {
								md5 = regionInfo
										.getString("md5");
								PrefsUtil.setRegionInfoMd5(context, md5);
							} catch (JSONException e) {
								e.printStackTrace();
							}
							// The in-memory region data is replaced even when reading the MD5
							// above failed.
							Region.getInstance(context).invalidateData(
									regionInfo);
							try {
								// Saves the raw JSON as UTF-8 in the app's private storage,
								// replacing any earlier copy.
								FileOutputStream fos = context
										.openFileOutput(
												"regioninfo.json",
												Context.MODE_PRIVATE);
								fos.write(regionInfo.toString().getBytes(
										"UTF-8"));
								fos.close();

							} catch (Exception e) {
								e.printStackTrace();
							}
							Log.i(TAG, "Region info saved");
						}
							return;
							}
							}).fail(new FailCallback<Throwable>() {
					@Override
					public void onFail(Throwable result) {
						Log.e(TAG, "Get region info failed");
						result.printStackTrace();
						return;
					}
				});
		}
	}
