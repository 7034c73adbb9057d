package com.mellator.common.server;

import android.content.Context;

import com.mellator.common.db.DbAdapter;
import com.mellator.common.model.Message;
import com.mellator.common.model.MessageMd5;
import com.mellator.common.model.PhoneStatus;
import com.mellator.common.model.ReceivedSms;
import com.mellator.common.sms.PhoneStatusMessage;
import com.mellator.common.sms.SmsSender;
import com.mellator.common.util.PrefsUtil;
import com.mellator.common.util.Util;
import com.google.code.microlog4android.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * This class does helper things to interact with the {@link ServerProxy} class.
 * This is to separate more complex interactions between the app and the server from the rather simple commands and types
 * supported by {@link ServerProxy}.
 */
public class ServerHelper {
	@SuppressWarnings("unused")
	private static final String TAG = "ServerHelper";
	
	/** The underlying proxy to to server interaction */
	private ServerProxy proxy;
	
	/** Logger instance */
	private Logger logger;
	
	/**
	 * Constructor. Must be passed a functional ServerProxy instance.
	 * @param logger The {@link Logger} used for debug output.
	 * @param proxy The {@link ServerProxy} instance will be used by this {@link ServerHelper} instance.
	 */
	public ServerHelper(Logger logger, ServerProxy proxy) {
		this.proxy = proxy;
		this.logger = logger;
	}
	
	/**
	 * Checks MD5 and fetches new update events for this receiver if necessary.
	 * @param context The Context in which the event updates should be persisted.
	 * @return Returns an array of keys for the new messages.
	 * @throws GwsServerException
	 */
	public ArrayList<Integer> checkEventUpdatesAndPersist(Context context) throws GwsServerException {
		// Create the return object for the new message keys
		ArrayList<Integer> newReceiverMessageKeys = new ArrayList<Integer>();
		
		// STEP 1: Check against MD5 value and see if we need to do something
		logger.debug("ServerHelper checkAndPersistMessages");
		// If no MD5 is stored yet (null), or the server returns none, the check below counts it as
		// changed, so the messages are fetched.
		String oldMd5 = PrefsUtil.getMessageMd5(context);
		logger.debug("ServerHelper - checkAndPersistMessages - old MD5 = " + oldMd5);
		// A network failure throws here, before the DB is opened and before the update timestamp
		// below is written.
		MessageMd5 newMd5 = proxy.getReceiverMessagesMd5();
		logger.debug("ServerHelper - checkAndPersistMessages - new MD5 = " + newMd5);
		
		// If the md5 values match, the messages don't have to be fetched.
		if (oldMd5 == null || newMd5 == null || !oldMd5.equals(newMd5.getMd5())) {
			// STEP 2.1: New MD5 values - server data has changed, let's see what to do.
			// Open the DB
			DbAdapter dbAdapter = new DbAdapter(context);
			
			// Make sure it is closed also if we break anything in the below
			try
			{
				// Actually open DB							
				dbAdapter.open();
				
				// Get all message keys in DB
				int[] keysInDb = Util.convertIntegers(dbAdapter.getAllMessageKeys());
				logger.debug("ServerHelper - checkAndPersistMessages - keysInDb = " + Arrays.toString(keysInDb));
				
				// STEP 2.2: Get the messages from the server
				ArrayList<Message> messages = proxy.getReceiverMessageOverviewForAllReceiverMessageKeys();
				
				// STEP 2.3: Compare the keys that are "old" in DB to the keys received from the server and delete appropriately
				ArrayList<Integer> oldKeysInDb = getOldKeysInDb(keysInDb, messages);
				// Every DB key that is missing from the server list is deleted, so an empty server
				// list removes every stored message.
				for (int i = 0; i < oldKeysInDb.size(); i++) {
					dbAdapter.deleteMessage(oldKeysInDb.get(i).intValue());
				}
				
				// STEP 2.4: Add or update the received messages to the DB
				newReceiverMessageKeys = dbAdapter.addOrUpdateMessages(messages);
				logger.debug("ServerHelper - newReceiverMessageKeys:" + newReceiverMessageKeys.size());
				
				// STEP 3: Store the MD5 in preferences for later
				if (newMd5 != null) {
					// The MD5 is stored only after the DB update succeeded, so an exception above
					// keeps the old value and the next call fetches again. A null server MD5
					// stores nothing, so the next call fetches again too.
					PrefsUtil.setMessageMd5(context, newMd5.getMd5());
				}
			}
			finally
			{
				// Close DB on return or break
				dbAdapter.close();
			}
		}
		
		// STEP 4: Store time of latest receiver message update in preferences
		String time = Util.getCurrentTime();
		// Written on every call that got past the MD5 request, including calls where nothing
		// changed.
		PrefsUtil.setLastReceiverMessagesUpdateTimestamp(context, time);

		// Empty when the MD5 matched and nothing was fetched.
		return newReceiverMessageKeys;
	}
	
	/**
	 * Checks MD5 for receiver messages and indicates whether there are any updates.
	 * @param context The Context in which the check should be executed.
	 * @return Returns whether the receiver messages have been updated.
	 * @throws GwsServerException
	 */
	public boolean hasNewEvents(Context context) throws GwsServerException {
		
		boolean result = false;

		// Check if events are updated and set the result if they were
		if (eventsUpdated(context)) {
			result = true;
		}

		return result;
	}
	
	/**
	 * True unless both MD5s are present and equal, so a missing value on either side counts as an
	 * update. The MD5 is only read here and never stored.
	 */
	public boolean eventsUpdated(Context context) throws GwsServerException {
		
		// Default setting
		boolean result = true;
		
		// Get old MD5 value and compare to new MD5 value
		String md5 = PrefsUtil.getMessageMd5(context);
		logger.debug("ServerHelper - eventsUpdated - old MD5 = " + md5);
		MessageMd5 messageMd5 = proxy.getReceiverMessagesMd5();
		logger.debug("ServerHelper - eventsUpdated - new MD5 = " + messageMd5);
		
		// Set result depending on whether MD5s were equal or not
		if (md5 != null && messageMd5 != null && md5.equals(messageMd5.getMd5())) {
			result = false;
		}

		logger.debug("ServerHelper - eventsUpdated - result = " + result);

		return result;
	}
	
	/**
	 * Returns the DB keys that are not among the server messages' keys, in DB order, and keeps
	 * duplicates. Example: DB {1,2,3} and server keys {2,3,4} give [1].
	 */
	public ArrayList<Integer> getOldKeysInDb(int[] keysInDb, ArrayList<Message> messages) {
		// Return variable array list
		ArrayList<Integer> oldKeys = new ArrayList<Integer>();
		
		// Temporary array list of integers to be able to use Contains methods
		ArrayList<Integer> newKeys = new ArrayList<Integer>();
		
		// Loop through message array and add all keys to new key array
		for (Message message : messages) {
			newKeys.add(message.getKey());
		}
		
		// Loop through all keys in DB
		for (int i = 0; i < keysInDb.length; i++) {
			// If the key does not exist in the new array of keys
			if (!newKeys.contains(keysInDb[i])) {
				// Add the non-existing key to the old array
				oldKeys.add(keysInDb[i]);
			}
		}
		
		return oldKeys;
	}
	
	/**
	 * Returns every server key in the given order, or an empty list for a null array. Sorts the
	 * caller's keysInDb array in place.
	 */
	public ArrayList<Integer> getNewKeysOnServer(int[] keysInDb, int[] keysOnServer) {
		// Sort the DB keys
		Arrays.sort(keysInDb);
		
		// Return array of new keys
		ArrayList<Integer> newKeys = new ArrayList<Integer>();
		
		// Add the keys on server that are not in the DB to the new array
		if (keysOnServer != null) {
			for (int i = 0; i < keysOnServer.length; i++) {
				if (Arrays.binarySearch(keysInDb, keysOnServer[i]) < 0)
					newKeys.add(keysOnServer[i]);
			}
		}
		
		return newKeys;
	}
	
	/**
	 * Send phone status to server with SMS as backup if 3 transmission attempts fail
	 * @param context The Context in which the operation should be executed
	 * @param phoneStatus The PhoneStatus to send
	 */
	public void sendPhoneStatusWithSmsBackup(Context context, PhoneStatus phoneStatus) {
		logger.debug("ServerHelper - sendPhoneStatusWithSmsBackup");
		
		boolean run = true;
		boolean doSendSms = false;
		// Three attempts in all, each failure followed by a 60 s sleep, so the SMS is sent no
		// earlier than about 180 s after the first failure.
		int retries = 3;
		
		while (run) {
			try {
				// Send the current phone status to the server
				proxy.setPhoneStatus(phoneStatus);
				
				// No exception, no reason to continue the loop
				run = false;
			} catch (GwsServerException e) { 
				logger.debug("ServerHelper - sendPhoneStatusWithSmsBackup - Failed network, send with SMS " + retries);
				
				// Exception cought, decrement retry count
				retries--;
				
				try {
					// Sleep for 60 seconds
					Thread.sleep(Util.ONE_MINUTE);
				} catch (InterruptedException ie) {
					// An interrupt only cuts this wait short; the attempt still counts, and the
					// thread's interrupted flag is cleared.
					ie.printStackTrace();
				}
				
				// If we run out of retries, send the status with SMS
				if (retries == 0) { run = false; doSendSms = true; }
			}
		}
		
		// Reached after a server success or after three failures. The timestamp below is updated
		// in both cases.
		if (doSendSms) {
			// STEP 3: SMS Transmission
			SmsSender smsSender = new SmsSender(context);
		
			// Create the phone status SMS
			PhoneStatusMessage sm = new PhoneStatusMessage(context, phoneStatus);
		
			smsSender.send(sm.getSmsString());
		}
		
		// Update the time of the last phone status to the current time
		PrefsUtil.setLastPhoneStatusTimestamp(context, System.currentTimeMillis());
	}
	
	/**
	 * Send phone status to server with retry if it fails
	 * @param context The Context in which the operation should be executed
	 * @param phoneStatus The PhoneStatus to send
	 * @return Returns whether the status was successfully transmitted
	 */
	public boolean sendPhoneStatus(Context context, PhoneStatus phoneStatus) {
		logger.debug("ServerHelper - sendPhoneStatus");

		boolean retval = true;
		boolean run = true;
		// Three attempts, each failure followed by a 60 s sleep; false only when all three fail.
		// The timestamp below is updated even then.
		int retries = 3;
		
		while (run) {
			try {
				proxy.setPhoneStatus(phoneStatus);
				
				// No exception => no retry
				run = false;
			} catch (GwsServerException e) {
				// Logs the count before it is decremented, so the failures show 3, 2, 1.
				logger.debug("ServerHelper - sendPhoneStatus - Failed network - retry" + retries);
				
				retries--;
				
				try {
					// Sleep for 60 seconds
					Thread.sleep(Util.ONE_MINUTE);
				} catch (InterruptedException ie) {
					ie.printStackTrace();
				}
				
				// Max amount of retries reached - end the loop - return false
				if (retries == 0) { run = false; retval = false; }
			}
		}
		
		// Update the time of the last phone status to the current time
		PrefsUtil.setLastPhoneStatusTimestamp(context, System.currentTimeMillis());
		
		return retval;
	}
	
	
	/**
	 * Wraps {@link ServerProxy#setReceiverActive(int)}
	 * @param context The Context in which the operation should be executed
	 * @param receiverActive The active receiver value to set for this phone
	 * @return Returns whether the receiver was successfully set active
	 */
	public boolean setReceiverActive(Context context, int receiverActive) {
		// A network failure is reported as false, not as an exception.
		boolean retval = true;
		
		try {
			proxy.setReceiverActive(receiverActive);
		} catch (GwsServerException e) {
			logger.debug("ServerHelper - setReceiverActive - Failed network");
			retval = false;
		}
		
		return retval;
	}

	/**
	 * Wraps {@link ServerProxy#getReceiverActive()}
	 * @param context The Context in which the operation should be executed
	 * @return Returns the active receiver value
	 */
	public int getReceiverActive(Context context) throws GwsServerException {
		// This 0 is never returned on failure, because the exception is rethrown after logging.
		int receiverActive = 0;
		
		try {
			receiverActive = proxy.getReceiverActive();
		} catch (GwsServerException e) {
			logger.debug("ServerHelper - setReceiverActive - Failed network");
			throw e;
		}
		
		return receiverActive;
	}

	/**
	 * Reports the SMSs that are received on this phone to the server. Any SMSs that are successfully
	 * reported are removed from the DB, as are SMSs older than one week.
	 * @param context The Context in which the operation should be executed
	 * @return Always returns true
	 */
	public boolean sendSmsStatus(Context context) {

		// Failed uploads show only as SMSs that stay in the DB for the next call.
		boolean retval = true;
		
		// Retrieve the list of received SMSs from the DB
		DbAdapter dbAdapter = new DbAdapter(context);
		
		if (dbAdapter != null) {
			// Make sure it is closed also if we break anything in the below
			try
			{
				// Actually open DB							
				dbAdapter.open();				
				
				List<ReceivedSms> smsList = dbAdapter.getReceivedSmss();
				
				logger.debug("ServerHelper" + "Found " + smsList.size() + " unreported SMSs");

				// One reference time for the whole loop, so every SMS is aged against the same
				// instant.
				long now = System.currentTimeMillis();
				
				// Loop over and send. If sent - remove from DB. If older than one week - remove from DB
				for (ReceivedSms receivedSms : smsList) {
					// Removed if the upload worked or if the SMS is at least one week old. An old
					// SMS is dropped even when its upload failed.
					boolean removeSms = false;
					
					try {
						// A failure here is only logged, and the loop goes on with the next SMS.
						proxy.putReceivedSms(receivedSms);
						
						// Success - remove
						removeSms = true;
					} catch (GwsServerException e) {
						logger.debug("ServerHelper - sendSmsStatus - Failed network");
					}
					
					// SMS timed out after one week - remove
					if (receivedSms.getTimeStamp() + 7 * Util.ONE_DAY <= now) { removeSms = true; }
					
					// Remove the SMS from local store
					if (removeSms) { dbAdapter.deleteReceivedSms(receivedSms); }
				}

				// Finally send a request without any SMS
				try {
					// Sent after the loop even when the list was empty. A failure is only logged.
					proxy.putReceivedSms(null);
				} catch (GwsServerException e) {
					logger.debug("ServerHelper - sendSmsStatus - Failed network");
				}
			}
			finally
			{
				// Close DB on return or break
				dbAdapter.close();
			}
		}
		
		return retval;
	}

	/**
	 * Gets the SMS matching filter from the server and persists it locally.
	 * @param context The Context in which the operation should be executed.
	 */
	public void updateSmsMatchFilter(Context context) { 
		try {
			List<String> filter = proxy.getSmsMatchFilter();
			
			// A null filter, like a network failure, keeps the stored filter unchanged.
			if (filter != null) {
				PrefsUtil.setSmsMatchFilter(context, filter);
			}
		} catch (GwsServerException e) {
			logger.debug("ServerHelper - getSmsMatchFilter - Failed network");
		}		
	}
}
