/*
 * Stores the app's data in one SQLite database and maps rows to and from model objects: event
 * messages and the keys of read events, emergency numbers and buttons, favorite contacts with
 * their phone numbers, and received SMS records. A caller constructs the adapter, calls open() to
 * get the writable database, uses the table methods, and calls close() when done. Every method
 * works on the shared db field, so none may run before open() or after close(). The nested helper
 * builds or upgrades the schema the first time open() reaches the file. Batch writes run inside
 * transactions, and adding or updating messages ends with a local broadcast so listeners can
 * reload.
 */
package com.mellator.common.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.support.v4.content.LocalBroadcastManager;

import com.mellator.common.SafetureApplication;
import com.mellator.common.model.EmergencyButton;
import com.mellator.common.model.EmergencyNumber;
import com.mellator.common.model.Favorite;
import com.mellator.common.model.Message;
import com.mellator.common.model.ReceivedSms;
import com.google.code.microlog4android.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Implementing the table interfaces brings their table and column name constants into this type.
 */
public class DbAdapter implements EmergencyNumberTable, EmergencyButtonTable,
		ReadEventsTable, EventMessageTable, FavoritesTable,
		FavoritesPhoneNumberTable, ReceivedSmsTable {

	private static final String TAG = "DbAdapter";

	/**
	 * Null until open() succeeds; every query and write method dereferences it, so all of them
	 * require open() first.
	 */
	private SQLiteDatabase db;
	/**
	 * Created in the constructor, but the database file is not touched until open() calls
	 * getWritableDatabase.
	 */
	private DbOpenHelper dbOpenHelper;

	private Logger logger;
	
	/**
	 * Kept for the LocalBroadcastManager lookup in addOrUpdateMessages.
	 */
	private Context context;

	/**
	 * Constructor
	 * 
	 * @param context
	 *            the context
	 */
	public DbAdapter(Context context) {
		dbOpenHelper = new DbOpenHelper(context);
		// The application context is cast to the app's own Application subclass to reach its
		// shared logger, so this constructor throws ClassCastException wherever a different
		// Application class is running.
		logger = ((SafetureApplication) context.getApplicationContext())
				.getLogger();
		this.context = context;
	}

	/**
	 * Opens the Database.
	 * 
	 * @throws SQLException
	 *             if the database could be neither opened or created
	 */
	public DbAdapter open() throws SQLException {
		// getWritableDatabase creates the file and runs onCreate on first use, or runs onUpgrade
		// when the stored version is below DATABASE_VERSION, before returning. Returning this lets
		// construction and opening chain in one expression.
		db = this.dbOpenHelper.getWritableDatabase();
		return this;
	}

	/**
	 * Closes the Database.
	 */
	public void close() {
		// Throws NullPointerException if open() was never called, since db is still null then.
		this.db.close();
	}

	public void deleteTable(String tableName) {
		// A null where clause deletes every row; the table and its schema remain.
		db.delete(tableName, null, null);
	}

	/**
	 * Calls methods to create the tables with the correct attributes.
	 */
	private static class DbOpenHelper extends SQLiteOpenHelper {

		/**
		 * Raising this number makes the next open() call onUpgrade with the old value, so each
		 * increase needs a matching case in onUpgrade.
		 */
		private static final int DATABASE_VERSION = 4;
		private static final String DATABASE_NAME_GWS = "gws.db";

		/**
		 * The key column holds the message's own key, and its unique constraint rejects a second
		 * row with the same key. The integer primary key is a separate row id, which is what the
		 * long-typed overloads below look up.
		 */
		private static final String CREATE_TABLE_EVENT_MESSAGE = "CREATE TABLE "
				+ EventMessageTable.TABLE_EVENT_MESSAGE
				+ " ("
				+ EventMessageTable.COL_EVENT_MESSAGE_ID
				+ " INTEGER PRIMARY KEY, "
				+ EventMessageTable.COL_EVENT_MESSAGE_KEY
				+ " INTEGER, "
				+ EventMessageTable.COL_EVENT_MESSAGE_DESCRIPTION
				+ " TEXT, "
				+ EventMessageTable.COL_EVENT_MESSAGE_IS_READ
				+ " INTEGER, "
				+ EventMessageTable.COL_EVENT_MESSAGE_SEVERITY
				+ " INTEGER, "
				+ EventMessageTable.COL_EVENT_MESSAGE_URL
				+ " TEXT, "				
				+ EventMessageTable.COL_EVENT_MESSAGE_EPOCH_TIME
				+ " INTEGER, "
				+ EventMessageTable.COL_EVENT_MESSAGE_CREATION_TIME
				+ " TEXT, constraint row unique ("
				+ EventMessageTable.COL_EVENT_MESSAGE_KEY
				+ ") on conflict abort);";
		
		
		
		/**
		 * One number per combination of country code type, country code and emergency type; a
		 * second row with the same triple is rejected, so re-importing the list needs
		 * removeAllEmergencyNumbers first.
		 */
		private static final String CREATE_TABLE_EMERGENCY_NUMBERS = "CREATE TABLE "
				+ EmergencyNumberTable.TABLE_EMERGENCY_NUMBERS
				+ " ("
				+ EmergencyNumberTable.COL_ID
				+ " INTEGER PRIMARY KEY, "
				+ EmergencyNumberTable.COL_COUNTRY_CODE_TYPE
				+ " TEXT, "
				+ EmergencyNumberTable.COL_COUNTRY_CODE
				+ " TEXT, "
				+ EmergencyNumberTable.COL_EMERGENCY_TYPE
				+ " TEXT, "
				+ EmergencyNumberTable.COL_EMERGENCY_NUMBER
				+ " TEXT, constraint row unique ("
				+ EmergencyNumberTable.COL_COUNTRY_CODE_TYPE
				+ ", "
				+ EmergencyNumberTable.COL_COUNTRY_CODE
				+ ", "
				+ EmergencyNumberTable.COL_EMERGENCY_TYPE
				+ ") on conflict abort);";

	

		/**
		 * Holds only keys, one row per read message. It lives apart from the message table, so
		 * read state outlives deletion of a message row.
		 */
		private static final String CREATE_TABLE_READ_EVENTS = "CREATE TABLE "
				+ ReadEventsTable.TABLE_READ_EVENTS + " ("
				+ ReadEventsTable.COL_ID + " INTEGER PRIMARY KEY, "
				+ ReadEventsTable.COL_KEY + " INTEGER, "
				+ "constraint row unique (" + ReadEventsTable.COL_KEY
				+ ") on conflict abort);";
		
		/**
		 * Unique on key, so each button key appears at most once.
		 */
		private static final String CREATE_TABLE_EMERGENCY_BUTTONS = "CREATE TABLE "
				+ EmergencyButtonTable.TABLE_EMERGENCY_BUTTONS
				+ " ("
				+ EmergencyButtonTable.COL_ID
				+ " INTEGER PRIMARY KEY, "
				+ EmergencyButtonTable.COL_KEY
				+ " INTEGER, "
				+ EmergencyButtonTable.COL_BUTTON_TEXT
				+ " TEXT, "
				+ EmergencyButtonTable.COL_EMERGENCY_PHONE_NUMBER
				+ " TEXT, constraint row unique("
				+ EmergencyButtonTable.COL_KEY
				+ ") on conflict abort);";
		
		/**
		 * Enabled is declared TEXT but written as 1 or 0 and read back with getInt. The unique
		 * contact id is what makes contact id the identity of a favorite in getFavorite,
		 * updateFavorite and deleteFavorite.
		 */
		private static final String CREATE_TABLE_FAVORITES = "CREATE TABLE "
				+ FavoritesTable.TABLE_FAVORITES
				+ " ("
				+ FavoritesTable.COL_ID
				+ " INTEGER PRIMARY KEY, "
				+ FavoritesTable.COL_NAME
				+ " TEXT,"
				+ FavoritesTable.COL_CONTACT_ID
				+ " INTEGER, "
				+ FavoritesTable.COL_ENABLED
				+ " TEXT,constraint row unique(" + FavoritesTable.COL_CONTACT_ID + ") on conflict abort);";
		
		
		/**
		 * No unique constraint, so the same number can be stored twice for one contact. Rows are
		 * linked to a favorite only through contact id, with no foreign key.
		 */
		private static final String CREATE_TABLE_FAVORITES_PHONENUMBER = "CREATE TABLE "
				+ FavoritesPhoneNumberTable.TABLE_FAVORITES_PHONENUMBER
				+ " ("
				+ FavoritesPhoneNumberTable.COL_ID
				+ " INTEGER PRIMARY KEY,"
				+ FavoritesPhoneNumberTable.COL_PHONENUMBER
				+ " TEXT,"
				+ FavoritesPhoneNumberTable.COL_CONTACT_ID
				+ " INTEGER);";
		
		
		/**
		 * Both timestamps are INTEGER and are read back with getLong; the integer primary key
		 * becomes the key of a ReceivedSms.
		 */
		private static final String CREATE_TABLE_RECEIVED_SMS = "CREATE TABLE "
				+ ReceivedSmsTable.TABLE_RECEIVED_SMS
				+ " ("
				+ ReceivedSmsTable.COL_ID
				+ " INTEGER PRIMARY KEY,"
				+ ReceivedSmsTable.COL_SENDER
				+ " TEXT,"
				+ ReceivedSmsTable.COL_SMSC
				+ " TEXT,"
				+ ReceivedSmsTable.COL_SMSC_TS
				+ " INTEGER,"
				+ ReceivedSmsTable.COL_TS
				+ " INTEGER,"
				+ ReceivedSmsTable.COL_BODY
				+ " TEXT, "	
				+ ReceivedSmsTable.COL_NETMCC
				+ " TEXT, "
				+ ReceivedSmsTable.COL_NETMNC
				+ " TEXT);";
		

		public DbOpenHelper(Context context) {
			// A null cursor factory selects the default cursor type.
			super(context, DATABASE_NAME_GWS, null, DATABASE_VERSION);
		}

		/**
		 * Runs only when the database file does not exist yet and builds all seven tables at the
		 * current schema, so onUpgrade never runs for a fresh install.
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			// Create tables
			db.execSQL(CREATE_TABLE_EVENT_MESSAGE);
			db.execSQL(CREATE_TABLE_EMERGENCY_NUMBERS);
			db.execSQL(CREATE_TABLE_READ_EVENTS);
			db.execSQL(CREATE_TABLE_EMERGENCY_BUTTONS);
			db.execSQL(CREATE_TABLE_FAVORITES);
			db.execSQL(CREATE_TABLE_FAVORITES_PHONENUMBER);
			db.execSQL(CREATE_TABLE_RECEIVED_SMS);
			
		}

		/**
		 * Brings an existing file from oldVersion to the current version by running every step
		 * from oldVersion upward.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// You will need to add more cases for each database version
			// then for each case version fall through to the higher upgrades
			switch (oldVersion) {
			case 0:
				db.execSQL(CREATE_TABLE_EMERGENCY_BUTTONS);
			case 1:				
				// Rows already present get NULL in the new column; SQLite sorts NULL lowest, so
				// such rows come last in the descending epoch orderings below.
				db.execSQL("ALTER TABLE " + EventMessageTable.TABLE_EVENT_MESSAGE + " ADD " + EventMessageTable.COL_EVENT_MESSAGE_EPOCH_TIME + " INTEGER;");
			case 2:
				db.execSQL(CREATE_TABLE_FAVORITES);
				db.execSQL(CREATE_TABLE_FAVORITES_PHONENUMBER);				
			case 3:
				db.execSQL(CREATE_TABLE_RECEIVED_SMS);				
			default:
				break;
			}
		}

		/**
		 * Empty override; nothing extra runs on each open.
		 */
		@Override
		public void onOpen(SQLiteDatabase db) {
		}
	}

	/**
	 * Gets the list of all EventMessages from the DB
	 * 
	 * @return the list of EventMessages
	 */
	public ArrayList<Message> getAllMessages() {
		// Returns every stored message, highest key first, or an empty list for an empty table.
		// Epoch time is not selected, so it is never set on these messages.
		ArrayList<Message> receiverMessageList = new ArrayList<Message>();

		String[] resultColumns = {
				EventMessageTable.COL_EVENT_MESSAGE_KEY,
				EventMessageTable.COL_EVENT_MESSAGE_DESCRIPTION,
				EventMessageTable.COL_EVENT_MESSAGE_IS_READ,
				EventMessageTable.COL_EVENT_MESSAGE_URL,
				EventMessageTable.COL_EVENT_MESSAGE_SEVERITY,
				EventMessageTable.COL_EVENT_MESSAGE_CREATION_TIME
				};

		String orderBy = EventMessageTable.COL_EVENT_MESSAGE_KEY + " DESC";
		Cursor cursor = db.query(EventMessageTable.TABLE_EVENT_MESSAGE,
				resultColumns, null, null, null, null, orderBy, null);

		// Checking getCount first means moveToFirst runs only when a row exists; the loop then
		// walks until the cursor passes the last row.
		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			while (cursor.isAfterLast() == false) {
				Message message = new Message();
				message.setDescription(cursor.getString(cursor
						.getColumnIndex(EventMessageTable.COL_EVENT_MESSAGE_DESCRIPTION)));
				message.setKey(cursor.getInt(cursor
						.getColumnIndex(EventMessageTable.COL_EVENT_MESSAGE_KEY)));
				message.setSeverity(cursor.getInt(cursor
						.getColumnIndex(EventMessageTable.COL_EVENT_MESSAGE_SEVERITY)));
				message.setLastPublicationTime(cursor.getString(cursor
						.getColumnIndex(EventMessageTable.COL_EVENT_MESSAGE_CREATION_TIME)));
				message.setWebLink(cursor.getString(cursor
						.getColumnIndex(EventMessageTable.COL_EVENT_MESSAGE_URL)));
				// IS_READ is written as 0 or 1; any non-zero value counts as read.
				message.setRead(cursor
						.getInt(cursor
								.getColumnIndex(EventMessageTable.COL_EVENT_MESSAGE_IS_READ)) != 0);
				receiverMessageList.add(message);
				cursor.moveToNext();
			}
		}

		if (cursor != null) {
			cursor.close();
		}

		return receiverMessageList;
	}
	
	/**
	 * Returns all columns ordered by epoch time, then key, both descending. The caller owns the
	 * returned cursor and must close it.
	 */
	public Cursor getAllMessagesAsCursor() {
		String orderBy = EventMessageTable.COL_EVENT_MESSAGE_EPOCH_TIME + " DESC, " + EventMessageTable.COL_EVENT_MESSAGE_KEY + " DESC";			
		return db.query(EventMessageTable.TABLE_EVENT_MESSAGE, null,
				null, null, null, null,
				orderBy, null);
	}

	/**
	 * Adds a new message to the database
	 * 
	 * @param message
	 *            the message to be added
	 * @return position of inserted message
	 */
	public long insertMessage(Message message) {
		logger.debug("DbAdapter - insertMessage - message = " + message);

		// Stays -1 when the row is not stored.
		long position = -1;

		ContentValues cv = new ContentValues();
		cv.put(EventMessageTable.COL_EVENT_MESSAGE_KEY, message.getKey());
		cv.put(EventMessageTable.COL_EVENT_MESSAGE_DESCRIPTION,
				message.getDescription());
		// The read flag comes from the read-events table, not from the message, so a message
		// deleted and later inserted again with the same key comes back already marked read.
		if (isEventRead(message.getKey())) {
			cv.put(EventMessageTable.COL_EVENT_MESSAGE_IS_READ, 1);
		} else {
			cv.put(EventMessageTable.COL_EVENT_MESSAGE_IS_READ, 0);
		}
		cv.put(EventMessageTable.COL_EVENT_MESSAGE_SEVERITY,
				message.getSeverity());
		cv.put(EventMessageTable.COL_EVENT_MESSAGE_URL, message.getWebLink());
		cv.put(EventMessageTable.COL_EVENT_MESSAGE_CREATION_TIME,
				message.getLastPublicationTime());
		cv.put(EventMessageTable.COL_EVENT_MESSAGE_EPOCH_TIME, message.getEpochTime());

		try {
			// SQLiteDatabase.insert returns -1 when the row is rejected, for example by the unique
			// key constraint.
			position = db.insert(EventMessageTable.TABLE_EVENT_MESSAGE, null,
					cv);
			logger.debug("DbAdapter - insertMessage - Insertion rowId = "
					+ position);
		} catch (SQLException e) {
			logger.debug("DbAdapter - insertMessage - Probably duplicate");
		}

		return position;
	}

	/**
	 * Gets all the keys of the messages in the database.
	 * 
	 * @return the list of keys of the messages
	 */
	public List<Integer> getAllMessageKeys() {

		logger.debug("DbAdapter - getAllMessageKeys");

		// Query the database for all keys
		String[] resultColumns = { EventMessageTable.COL_EVENT_MESSAGE_KEY };
		// No ordering is requested; addOrUpdateMessages only tests membership in this list.
		Cursor cursor = db.query(EventMessageTable.TABLE_EVENT_MESSAGE,
				resultColumns, null, null, null, null, null, null);

		// Add all keys to return list.
		List<Integer> keyList = new ArrayList<Integer>();

		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			while (cursor.isAfterLast() == false) {
				int key = cursor
						.getInt(cursor
								.getColumnIndex(EventMessageTable.COL_EVENT_MESSAGE_KEY));
				keyList.add(key);
				cursor.moveToNext();
			}
		}

		if (cursor != null) {
			cursor.close();
		}

		logger.debug("DbAdapter - getAllMessageKeys - Number of keys in DB = "
				+ keyList.size());
		logger.debug("DbAdapter - getAllMessageKeys - Keys in DB = "
				+ keyList.toString());

		return keyList;
	}

	/**
	 * Maps a row id to the key stored in that row, returning -1 when no row has that id.
	 */
	public int getMessageKey(long rowId) {
		// Query the database for the key of the row
		String[] resultColumns = { EventMessageTable.COL_EVENT_MESSAGE_KEY };
		// Compares against the integer primary key column, not the key column.
		String where = EventMessageTable.COL_EVENT_MESSAGE_ID + "=" + rowId;
		Cursor cursor = db.query(EventMessageTable.TABLE_EVENT_MESSAGE,
				resultColumns, where, null, null, null, null, null);

		int resultKey = -1;
		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			resultKey = cursor.getInt(cursor
					.getColumnIndex(EventMessageTable.COL_EVENT_MESSAGE_KEY));
		}

		if (cursor != null) {
			cursor.close();
		}

		return resultKey;
	}

	/**
	 * Removes the message from the database if it is there
	 * 
	 * @param message
	 *            the message to be deleted
	 * @return true if the message was there and was successfully removed
	 */
	public boolean deleteMessage(Message message) {

		logger.debug("DbAdapter - deleteMessage - message = "
				+ message.toString());

		boolean result = false;
		String where = EventMessageTable.COL_EVENT_MESSAGE_KEY + "="
				+ message.getKey();
		// delete returns the number of rows removed, so false means no row had that key. The
		// read-events entry for the key is left in place.
		if (db.delete(EventMessageTable.TABLE_EVENT_MESSAGE, where, null) > 0) {
			result = true;
		}

		return result;
	}
	
	/**
	 * Removes the message from the database if it is there
	 * 
	 * @param key
	 *            the key of the message to be deleted
	 * @return true if the message was there and was successfully removed
	 */
	public boolean deleteMessage(int key) {

		// Same as deleteMessage(Message) but takes the key directly; the read-events entry also
		// stays.
		logger.debug("DbAdapter - deleteMessage - key = "
				+ key);

		boolean result = false;
		String where = EventMessageTable.COL_EVENT_MESSAGE_KEY + "="
				+ key;
		if (db.delete(EventMessageTable.TABLE_EVENT_MESSAGE, where, null) > 0) {
			result = true;
		}

		return result;
	}

	
	/**
	 * Updates existing message
	 * 
	 * @param message
	 *            the new message
	 * 
	 * @return true if the message successfully was updated
	 */
	public boolean updateMessage(Message message) {

		// IS_READ is not among the values, so an update keeps the row's current read flag. The key
		// is used only in the where clause and never changes.
		ContentValues cv = new ContentValues();		
		cv.put(EventMessageTable.COL_EVENT_MESSAGE_DESCRIPTION,
				message.getDescription());		
		cv.put(EventMessageTable.COL_EVENT_MESSAGE_SEVERITY,
				message.getSeverity());
		cv.put(EventMessageTable.COL_EVENT_MESSAGE_URL, message.getWebLink());
		cv.put(EventMessageTable.COL_EVENT_MESSAGE_CREATION_TIME,
				message.getLastPublicationTime());
		cv.put(EventMessageTable.COL_EVENT_MESSAGE_EPOCH_TIME, message.getEpochTime());
		String where = EventMessageTable.COL_EVENT_MESSAGE_KEY + "="
				+ message.getKey();		
		// False when no row has the message's key; nothing is inserted in that case.
		return db.update(EventMessageTable.TABLE_EVENT_MESSAGE, cv, where, null) > 0;
	}

	/**
	 * Adds new receiverMessages to the database and updates existing
	 * Broadcasts a data changed event afterwards
	 * 
	 * @param messages
	 *            list of receivedMesssages
	 * 
	 * @return A list of keys of new messages
	 */
	public ArrayList<Integer> addOrUpdateMessages(
			ArrayList<Message> messages) {
		
		ArrayList<Integer> newReceiverMessageKeys = new ArrayList<Integer>();

		// Start transaction
		db.beginTransaction();

		// Get all current keys in the database
		List<Integer> currentKeys = getAllMessageKeys();

		// The key list is read once before the loop, so two incoming messages sharing a new key
		// both take the insert path. The second is rejected by the unique key, yet its key is
		// still recorded. Example: stored key 7, incoming keys 7, 9, 9 gives an update for 7, two
		// insert attempts for 9, and a result of [9, 9].
		for (Message message : messages) {
			// contains boxes the int key and compares Integer values with equals, so matching is
			// by value.
			if (currentKeys.contains(message.getKey())) {
				// Already stored
				updateMessage(message);
				logger.debug("DbAdapter Updating message with key:"+message.getKey());
			} else {
				insertMessage(message);
				logger.debug("DbAdapter Adding message with key:"+message.getKey());
				newReceiverMessageKeys.add(message.getKey());
			}
		}

		// End transaction
		db.setTransactionSuccessful();
		// All reads and writes since beginTransaction ran on this connection and are committed
		// together here because setTransactionSuccessful was called first.
		db.endTransaction();
		
		// Sent after the commit, so receivers that query on receipt see the new rows; it is sent
		// even when the input list was empty.
		Intent intent = new Intent(
				"com.mellator.common.ALERT_DATA_CHANGED");
		// LocalBroadcastManager delivers only to receivers registered inside this app's process.
		LocalBroadcastManager.getInstance(context).sendBroadcast(
				intent);		

		// Keys that took the insert path, in input order; updated messages are not included.
		return newReceiverMessageKeys;
	}

	/**
	 * Overloads are chosen by argument type: a long selects this row-id version, an int selects
	 * the key version below. An int row id passed by mistake would therefore be matched against
	 * keys.
	 */
	public boolean updateMessageAsRead(long rowId) {
		ContentValues cv = new ContentValues();
		cv.put(EventMessageTable.COL_EVENT_MESSAGE_IS_READ, 1);

		String where = EventMessageTable.COL_EVENT_MESSAGE_ID + "=" + rowId;
		// True only when a row with that id existed.
		return db.update(EventMessageTable.TABLE_EVENT_MESSAGE, cv, where, null) > 0;
	}
	
	/**
	 * Sets the flag in the message table only and adds nothing to the read-events table;
	 * insertReadMessage is what makes the read state survive deletion and re-insertion.
	 */
	public boolean updateMessageAsRead(int keyId) {		
		ContentValues cv = new ContentValues();
		cv.put(EventMessageTable.COL_EVENT_MESSAGE_IS_READ, 1);

		String where = EventMessageTable.COL_EVENT_MESSAGE_KEY + "=" + keyId;
		return db.update(EventMessageTable.TABLE_EVENT_MESSAGE, cv, where, null) > 0;
	}

	/**
	 * Retrieves the first message with the specified key
	 * 
	 * @return the message or null
	 */
	public Message getReceiverMessageKey(int receiverMessageKey) {

		// Looks up the message whose key equals the argument and returns it, or null when none
		// matches.
		String[] resultColumns = {
				EventMessageTable.COL_EVENT_MESSAGE_KEY,
				EventMessageTable.COL_EVENT_MESSAGE_DESCRIPTION,
				EventMessageTable.COL_EVENT_MESSAGE_IS_READ,
				EventMessageTable.COL_EVENT_MESSAGE_URL,
				EventMessageTable.COL_EVENT_MESSAGE_SEVERITY,
				EventMessageTable.COL_EVENT_MESSAGE_CREATION_TIME,
				EventMessageTable.COL_EVENT_MESSAGE_EPOCH_TIME, };

		String selection = EventMessageTable.COL_EVENT_MESSAGE_KEY + "= "
				+ receiverMessageKey;

		// The final "1" is the LIMIT, so at most one row is read.
		Cursor cursor = db.query(EventMessageTable.TABLE_EVENT_MESSAGE,
				resultColumns, selection, null, null, null, null, "1");
		Message message = null;

		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			message = new Message();
			message.setDescription(cursor.getString(cursor
					.getColumnIndex(EventMessageTable.COL_EVENT_MESSAGE_DESCRIPTION)));
			message.setKey(cursor.getInt(cursor
					.getColumnIndex(EventMessageTable.COL_EVENT_MESSAGE_KEY)));
			message.setSeverity(cursor.getInt(cursor
					.getColumnIndex(EventMessageTable.COL_EVENT_MESSAGE_SEVERITY)));
			message.setLastPublicationTime(cursor
					.getString(cursor
							.getColumnIndex(EventMessageTable.COL_EVENT_MESSAGE_CREATION_TIME)));
			message.setWebLink(cursor.getString(cursor
					.getColumnIndex(EventMessageTable.COL_EVENT_MESSAGE_URL)));
			message.setEpochTime(cursor.getInt(cursor
					.getColumnIndex(EventMessageTable.COL_EVENT_MESSAGE_EPOCH_TIME)));
			message.setRead(cursor.getInt(cursor
					.getColumnIndex(EventMessageTable.COL_EVENT_MESSAGE_IS_READ)) != 0);
		}

		if (cursor != null) {
			cursor.close();
		}

		return message;
	}

	/**
	 * Retrieves the newest message from the database
	 * 
	 * @return the newest message or null
	 */
	public Message getNewestMessage() {
		String[] resultColumns = {
				EventMessageTable.COL_EVENT_MESSAGE_KEY,
				EventMessageTable.COL_EVENT_MESSAGE_DESCRIPTION,
				EventMessageTable.COL_EVENT_MESSAGE_IS_READ,
				EventMessageTable.COL_EVENT_MESSAGE_URL,
				EventMessageTable.COL_EVENT_MESSAGE_SEVERITY,
				EventMessageTable.COL_EVENT_MESSAGE_CREATION_TIME,
				EventMessageTable.COL_EVENT_MESSAGE_EPOCH_TIME, };

		// Picks the row with the highest epoch time; rows whose epoch time is NULL come last.
		String orderBy = EventMessageTable.COL_EVENT_MESSAGE_EPOCH_TIME + " DESC";		
		Cursor cursor = db.query(EventMessageTable.TABLE_EVENT_MESSAGE,
				resultColumns, null, null,  null, null, orderBy, "1");
		Message message = null;

		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			message = new Message();
			message.setDescription(cursor.getString(cursor.getColumnIndex(EventMessageTable.COL_EVENT_MESSAGE_DESCRIPTION)));
			message.setKey(cursor.getInt(cursor.getColumnIndex(EventMessageTable.COL_EVENT_MESSAGE_KEY)));
			message.setSeverity(cursor.getInt(cursor.getColumnIndex(EventMessageTable.COL_EVENT_MESSAGE_SEVERITY)));
			message.setLastPublicationTime(cursor.getString(cursor.getColumnIndex(EventMessageTable.COL_EVENT_MESSAGE_CREATION_TIME)));
			message.setWebLink(cursor.getString(cursor.getColumnIndex(EventMessageTable.COL_EVENT_MESSAGE_URL)));
			message.setEpochTime(cursor.getInt(cursor.getColumnIndex(EventMessageTable.COL_EVENT_MESSAGE_EPOCH_TIME)));
			message.setRead(cursor.getInt(cursor.getColumnIndex(EventMessageTable.COL_EVENT_MESSAGE_IS_READ)) != 0);									
		}

		if (cursor != null) {
			cursor.close();
		}

		return message;
	}

	/**
	 * Inserts a read event to the table for read events Which enables read and
	 * unread message status in lists
	 * 
	 * @param rowId
	 *            rowId in EventMessage table
	 * @return row number of inserted item
	 */
	public long insertReadMessage(long rowId) {
		long position = -1;
		// The read-events table stores keys, not row ids, so the row id is translated first. When
		// no message has that id, getMessageKey yields -1, and -1 is what gets inserted.
		int key = getMessageKey(rowId);
		ContentValues cv = new ContentValues();
		cv.put(ReadEventsTable.COL_KEY, key);
		try {
			// A key already present breaks the unique constraint; insert then returns -1, which is
			// returned to the caller.
			position = db.insert(ReadEventsTable.TABLE_READ_EVENTS, null, cv);

		} catch (SQLException e) {
			logger.debug("DbAdapter - insertReadEvent(long) - Probably duplicate");
		}

		return position;
	}

	/**
	 * Takes the key itself rather than a row id and returns nothing.
	 */
	public void insertReadMessage(int keyId) {
		ContentValues cv = new ContentValues();
		cv.put(ReadEventsTable.COL_KEY, keyId);
		try {
			// insertOrThrow raises SQLException on the unique constraint, so a repeated key ends
			// in the catch below and the existing row stays.
			db.insertOrThrow(ReadEventsTable.TABLE_READ_EVENTS, null, cv);

		} catch (SQLException e) {
			logger.debug("DbAdapter - insertReadEvent(int) - probably duplicate");
		}
	}

	/**
	 * Check if event is read
	 * 
	 * @param key
	 *            the key
	 * @return true if read
	 */
	public boolean isEventRead(int key) {
		// True when the read-events table holds at least one row for the key; the IS_READ column
		// of the message table is not consulted.
		boolean result = false;

		String where = ReadEventsTable.COL_KEY + "=" + key;
		// All columns are selected only so getCount can tell whether any row matched.
		Cursor cursor = db.query(ReadEventsTable.TABLE_READ_EVENTS, null,
				where, null, null, null, null, null);

		if (cursor.getCount() > 0) {
			result = true;
		}
		cursor.close();
		return result;
	}

	/**
	 * Get all read messages
	 * 
	 * @return the keys of the read messages in ascending order
	 */
	public ArrayList<Integer> getAllReadMessageKeys() {
		// Ascending keys, or an empty list when nothing has been read.
		ArrayList<Integer> keys = new ArrayList<Integer>();

		String[] resultColumns = { ReadEventsTable.COL_KEY };

		String orderBy = ReadEventsTable.COL_KEY + " ASC";
		Cursor cursor = db.query(ReadEventsTable.TABLE_READ_EVENTS,
				resultColumns, null, null, null, null, orderBy, null);

		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			while (cursor.isAfterLast() == false) {
				int key = cursor
						.getInt(cursor
								.getColumnIndex(ReadEventsTable.COL_KEY));
				keys.add(key);
				cursor.moveToNext();
			}
		}
		if (cursor != null) {
			cursor.close();
		}

		return keys;
	}	

	// Emergency numbers

	public void removeAllEmergencyNumbers() {
		logger.debug("DbAdapter - removeAllEmergencyNumbers");
		// Removes every row, which a re-import needs, because the unique triple constraint rejects
		// rows already present.
		int result = db.delete(EmergencyNumberTable.TABLE_EMERGENCY_NUMBERS,
				null, null);
		logger.debug("DbAdapter - removeAllEmergencyNumbers result:" + result);
	}

	public void insertEmergencyNumbers(
			ArrayList<EmergencyNumber> emergencyNumberList) {
		logger.debug("DbAdapter - insertEmergencyNumbers - begin");
		// One transaction for the whole list, so all rows are committed together at
		// endTransaction.
		db.beginTransaction();
		for (EmergencyNumber emergencyNumber : emergencyNumberList) {
			// insertEmergencyNumber skips null entries and returns -1 for rejected rows, so one
			// bad entry does not stop the batch.
			insertEmergencyNumber(emergencyNumber);
		}
		db.setTransactionSuccessful();
		db.endTransaction();
		logger.debug("DbAdapter - insertEmergencyNumbers - end");
	}

	public long insertEmergencyNumber(EmergencyNumber emergencyNumber) {
		long position = -1;
		// A null argument returns -1 and writes nothing.
		if (emergencyNumber != null) {
			ContentValues cv = new ContentValues();
			cv.put(EmergencyNumberTable.COL_COUNTRY_CODE_TYPE,
					emergencyNumber.getCountryCodeType());
			cv.put(EmergencyNumberTable.COL_COUNTRY_CODE,
					emergencyNumber.getCountryCode());
			cv.put(EmergencyNumberTable.COL_EMERGENCY_TYPE,
					emergencyNumber.getEmergencyType());
			cv.put(EmergencyNumberTable.COL_EMERGENCY_NUMBER,
					emergencyNumber.getEmergencyNumber());
			try {
				position = db.insert(
						EmergencyNumberTable.TABLE_EMERGENCY_NUMBERS, null, cv);

			} catch (SQLException e) {

			}
		}
		return position;
	}

	/**
	 * 
	 * @param countryCodeType
	 *            The country code type(mcc or isocode)
	 * @param countryCode
	 *            The country code
	 * @param emergencyType
	 *            The emergency type, for example "ambulance"
	 * @return The emergency number or null
	 */
	public EmergencyNumber getEmergencyNumber(
			CountryCodeType countryCodeType, String countryCode,
			String emergencyType) {

		String[] resultColumns = {
				EmergencyNumberTable.COL_COUNTRY_CODE_TYPE,
				EmergencyNumberTable.COL_COUNTRY_CODE,
				EmergencyNumberTable.COL_EMERGENCY_TYPE,
				EmergencyNumberTable.COL_EMERGENCY_NUMBER };

		// Maps the enum to the text stored in the country code type column; a null countryCodeType
		// reaches the else branch and throws IllegalArgumentException.
		String countryCodeTypeKey = null;
		if (countryCodeType == CountryCodeType.MCC) {
			countryCodeTypeKey = "mcc";
		} else if (countryCodeType == CountryCodeType.ISOCODE) {
			countryCodeTypeKey = "isocode";
		}else{
			throw new IllegalArgumentException("Illegal country code");
		}

		String selection = EmergencyNumberTable.COL_COUNTRY_CODE_TYPE + "=? AND "
				+ EmergencyNumberTable.COL_COUNTRY_CODE + "=? AND "
				+ EmergencyNumberTable.COL_EMERGENCY_TYPE + "=?";
		// The country code is upper-cased with Locale.US, so "se" matches a stored "SE" whatever
		// the device locale; a null countryCode throws NullPointerException here. String.valueOf
		// turns a null emergencyType into the text "null".
		String[] selectionArgs = { countryCodeTypeKey,
				countryCode.toUpperCase(Locale.US),
				String.valueOf(emergencyType) };

		// The three values are bound as selection arguments instead of being placed in the SQL
		// text; the "1" limits the result to one row.
		Cursor cursor = db.query(EmergencyNumberTable.TABLE_EMERGENCY_NUMBERS,
				resultColumns, selection, selectionArgs, null, null, null, "1");
		EmergencyNumber emergencyNumber = null;

		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			emergencyNumber = new EmergencyNumber();
			emergencyNumber
					.setCountryCodeType(cursor.getString(cursor
							.getColumnIndex(EmergencyNumberTable.COL_COUNTRY_CODE_TYPE)));
			emergencyNumber.setCountryCode(cursor.getString(cursor
					.getColumnIndex(EmergencyNumberTable.COL_COUNTRY_CODE)));
			emergencyNumber.setEmergencyType(cursor.getString(cursor
					.getColumnIndex(EmergencyNumberTable.COL_EMERGENCY_TYPE)));
			emergencyNumber.setEmergencyNumber(cursor.getString(cursor
					.getColumnIndex(EmergencyNumberTable.COL_EMERGENCY_NUMBER)));
		}

		if (cursor != null) {
			cursor.close();
		}

		return emergencyNumber;
	}
	

	public void removeAllEmergencyButtons() {
		logger.debug("DbAdapter - removeAllEmergencyButtons");
		// Removes every button, which re-inserting keys already stored requires, since the key is
		// unique.
		int result = db.delete(EmergencyButtonTable.TABLE_EMERGENCY_BUTTONS,
				null, null);
		logger.debug("DbAdapter - removeAllEmergencyButtons result:" + result);
	}

	public void insertEmergencyButtons(
			ArrayList<EmergencyButton> emergencyButtonList) {
		logger.debug("DbAdapter - insertEmergencyButtons - begin");
		db.beginTransaction();
		// cnt counts loop passes, including null entries that insertEmergencyButton skips. After
		// the second element cnt is 2, which is greater than 1, so the loop breaks; a one-element
		// list stores one button.
		int cnt = 0;
		for (EmergencyButton emergencyButton : emergencyButtonList) {
			insertEmergencyButton(emergencyButton);
			cnt++;
			if(cnt > 1){
				// Only the first two buttons are stored
				break;
			}
		}
		db.setTransactionSuccessful();
		db.endTransaction();
		logger.debug("DbAdapter - insertEmergencyButtons - end");
	}

	public long insertEmergencyButton(EmergencyButton emergencyButton) {
		long position = -1;
		// A null argument returns -1 and writes nothing.
		if (emergencyButton != null) {
			ContentValues cv = new ContentValues();
			cv.put(EmergencyButtonTable.COL_KEY,
					emergencyButton.getKey());
			cv.put(EmergencyButtonTable.COL_BUTTON_TEXT, emergencyButton.getButtonText());
			cv.put(EmergencyButtonTable.COL_EMERGENCY_PHONE_NUMBER,
					emergencyButton.getEmergencyPhoneNumber());
			try {
				position = db.insert(
						EmergencyButtonTable.TABLE_EMERGENCY_BUTTONS, null, cv);

			} catch (SQLException e) {

			}
		}
		return position;
	}
	
	public ArrayList<EmergencyButton> getAllEmergencyButtons() {
		ArrayList<EmergencyButton> emergencyButtons = new ArrayList<EmergencyButton>();

		String[] resultColumns = {
				EmergencyButtonTable.COL_KEY,
				EmergencyButtonTable.COL_BUTTON_TEXT,
				EmergencyButtonTable.COL_EMERGENCY_PHONE_NUMBER
				};

		// No direction given, so SQLite sorts by key ascending.
		String orderBy = EmergencyButtonTable.COL_KEY;
		Cursor cursor = db.query(EmergencyButtonTable.TABLE_EMERGENCY_BUTTONS,
				resultColumns, null, null, null, null, orderBy, null);

		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			while (cursor.isAfterLast() == false) {
				EmergencyButton emergencyButton = new EmergencyButton();
				emergencyButton.setKey(cursor.getInt(cursor
						.getColumnIndex(EmergencyButtonTable.COL_KEY)));
				emergencyButton.setButtonText(cursor.getString(cursor
						.getColumnIndex(EmergencyButtonTable.COL_BUTTON_TEXT)));
				emergencyButton.setEmergencyPhoneNumber(cursor.getString(cursor
						.getColumnIndex(EmergencyButtonTable.COL_EMERGENCY_PHONE_NUMBER)));
				
				emergencyButtons.add(emergencyButton);
				cursor.moveToNext();
			}
		}

		if (cursor != null) {
			cursor.close();
		}

		return emergencyButtons;
	}
	
	// FAVORITES
	
	
	public Favorite[] getFavorites() {
		ArrayList<Favorite> favorites = new ArrayList<Favorite>();

		String[] resultColumns = {
				FavoritesTable.COL_CONTACT_ID,
				FavoritesTable.COL_NAME,
				FavoritesTable.COL_ENABLED
				};

		String orderBy = FavoritesTable.COL_NAME;
		Cursor cursor = db.query(FavoritesTable.TABLE_FAVORITES,
				resultColumns, null, null, null, null, orderBy, null);

		if (cursor != null && cursor.getCount() > 0) {			
			// A fresh cursor sits before the first row, so moveToNext alone visits every row, in
			// order of name.
			while (cursor.moveToNext()) {
				Favorite favorite = new Favorite();
				favorite.setContactId(cursor.getLong(cursor
						.getColumnIndex(FavoritesTable.COL_CONTACT_ID)));
				favorite.setName(cursor.getString(cursor
						.getColumnIndex(FavoritesTable.COL_NAME)));				
				// Enabled is written as 1 or 0, so any non-zero value means enabled.
				favorite.setEnabled(cursor.getInt(cursor
						.getColumnIndex(FavoritesTable.COL_ENABLED)) != 0);				
				logger.info("Reading favorite:"+favorite.toString());
				favorites.add(favorite);				
			}
		}

		if (cursor != null) {
			cursor.close();
		}

		// Always an array, empty when there are no favorites.
		return favorites.toArray(new Favorite[favorites.size()]);
	}
	
	public Favorite getFavorite(long contactId) {
		String[] resultColumns = {
				FavoritesTable.COL_NAME,				
				FavoritesTable.COL_CONTACT_ID,
				FavoritesTable.COL_ID,
				FavoritesTable.COL_ENABLED };

		
		// Looks up a single favorite by contact id; null means the contact is not a favorite,
		// which addOrUpdateFavorite uses to choose insert.
		String selection = FavoritesTable.COL_CONTACT_ID + "= " + contactId;
		
		if(db == null){
			logger.info("DB is null!");
		}
		

		Cursor cursor = db.query(FavoritesTable.TABLE_FAVORITES,
				resultColumns, selection, null, null, null, null, "1");
		Favorite favorite = null;

		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();	
			
			favorite = new Favorite();
			
			favorite.setContactId(cursor.getLong(cursor.getColumnIndex(FavoritesTable.COL_CONTACT_ID)));
			favorite.setName(cursor.getString(cursor.getColumnIndex(FavoritesTable.COL_NAME)));
			// Booleans are stored as 1 or 0
			favorite.setEnabled(cursor.getInt(cursor.getColumnIndex(FavoritesTable.COL_ENABLED)) != 0);
			logger.info(favorite.toString());
		}

		else{
			logger.info("Got nothing!");
		}

		if (cursor != null) {
			cursor.close();
		}

		return favorite;
	}
	
	/**
	 * Inserts a favorite
	 * @param favorite
	 */
	public void insertFavorite(Favorite favorite){		
		ContentValues cv = new ContentValues();
		cv.put(FavoritesTable.COL_NAME, favorite.getName());
		cv.put(FavoritesTable.COL_ENABLED, favorite.isEnabled() ? 1 : 0);		
		cv.put(FavoritesTable.COL_CONTACT_ID, favorite.getContactId());		
		// If the contact id is already stored, the unique constraint rejects the row and insert
		// returns -1; that result is not passed back.
		db.insert(FavoritesTable.TABLE_FAVORITES, null, cv);
	}
	
	/**
	 * Update an existing favorite
	 * @param favorite
	 */
	public void updateFavorite(Favorite favorite){		
		ContentValues cv = new ContentValues();
		cv.put(FavoritesTable.COL_NAME, favorite.getName());					
		cv.put(FavoritesTable.COL_ENABLED, favorite.isEnabled() ? 1 : 0);
		
		// Contact id selects the row and is not itself changed; the contact's phone numbers are
		// untouched.
		String where = FavoritesTable.COL_CONTACT_ID + "=" + favorite.getContactId();			
		db.update(FavoritesTable.TABLE_FAVORITES, cv, where, null);
	}
	
	/**
	 * Add a favorite to database
	 * @param favorite
	 */
	public void addOrUpdateFavorite(Favorite favorite){
		// Inserts when getFavorite finds no row for the contact id and updates otherwise; phone
		// numbers are not written here.
		if(getFavorite(favorite.getContactId()) == null)
			insertFavorite(favorite);
		else
			updateFavorite(favorite);				
	}
	
	/**
	 * Remove a favorite from database
	 * @param contactId
	 */
	public void deleteFavorite(long contactId){
		// Deletes the favorite, then its phone numbers in a second statement, since nothing in the
		// schema removes them together.
		String where = FavoritesTable.COL_CONTACT_ID + "=" + contactId;					
		db.delete(FavoritesTable.TABLE_FAVORITES, where, null);

		// Delete phone numbers 
		where = FavoritesPhoneNumberTable.COL_CONTACT_ID + "=" + contactId;					
		db.delete(FavoritesPhoneNumberTable.TABLE_FAVORITES_PHONENUMBER, where, null);
		
	}
	
	/**
	 * Get the phonenumbers for contact
	 * @param contactId
	 * @return the phonenumbers of the contact
	 */
	public ArrayList<String> getPhoneNumbersForContact(long contactId){
		ArrayList<String> phoneNumbers = new ArrayList<String>();
		// Empty list when the contact has no numbers; no ordering is requested.
		String selection = FavoritesPhoneNumberTable.COL_CONTACT_ID + "= " + contactId;
		Cursor cursor = db.query(FavoritesPhoneNumberTable.TABLE_FAVORITES_PHONENUMBER,
				null, selection, null, null, null, null);
		// A fresh cursor starts before the first row, so moveToNext visits each one.
		while(cursor.moveToNext()){
			phoneNumbers.add(cursor.getString(cursor.getColumnIndex(FavoritesPhoneNumberTable.COL_PHONENUMBER)));
		}
		cursor.close();
		return phoneNumbers;
	}
	
	/**
	 * Remove a phonenumber for contact
	 * @param contactId
	 * @param phoneNumber
	 */
	public void removePhoneNumberForContact(long contactId, String phoneNumber){
		// The phone number is bound and must match the stored text exactly; every stored copy of
		// that number for the contact is removed at once.
		String where = FavoritesPhoneNumberTable.COL_CONTACT_ID + "=" + contactId + " AND " + FavoritesPhoneNumberTable.COL_PHONENUMBER + "=?";
		db.delete(FavoritesPhoneNumberTable.TABLE_FAVORITES_PHONENUMBER, where, new String[] { phoneNumber });						
	}
	
	
	/**
	 * Update phone numbers  for contact
	 * @param contactId
	 * @param phoneNumbers
	 */
	public void updatePhoneNumbersForContact(long contactId, List<String> phoneNumbers){
		// Replaces the contact's whole list inside one transaction: all existing numbers are
		// deleted, then each given number is inserted. An empty list leaves the contact with no
		// numbers, and duplicates in the list are all stored.
		db.beginTransaction();
		String where = FavoritesPhoneNumberTable.COL_CONTACT_ID + "=" + contactId;
		
		db.delete(FavoritesPhoneNumberTable.TABLE_FAVORITES_PHONENUMBER, where, null);		
		
		for(String phonenumber : phoneNumbers){
			ContentValues cv = new ContentValues();
			cv.put(FavoritesPhoneNumberTable.COL_PHONENUMBER, phonenumber);
			cv.put(FavoritesPhoneNumberTable.COL_CONTACT_ID, contactId);
			try{
				db.insert(FavoritesPhoneNumberTable.TABLE_FAVORITES_PHONENUMBER, null, cv);
				logger.info("Adding phonenumber:"+cv.toString());
			}catch(SQLException e){
			}			
		}		
		db.setTransactionSuccessful();
		db.endTransaction();	
	}
	
	
	// ---------------------------------------------------------------------------
	// ------------------------------- RECEIVED SMS -------------------------------
	// ---------------------------------------------------------------------------
		
	public void addReceivedSms(ReceivedSms sms){		
		// The new row id from insert is not kept, so an SMS gets its key only when read back
		// through getReceivedSmss.
		ContentValues cv = new ContentValues();
		cv.put(ReceivedSmsTable.COL_SENDER, sms.getSenderAddress());
		cv.put(ReceivedSmsTable.COL_SMSC, sms.getSmsc());
		cv.put(ReceivedSmsTable.COL_SMSC_TS, sms.getSmscTimeStamp());
		cv.put(ReceivedSmsTable.COL_TS, sms.getTimeStamp());
		cv.put(ReceivedSmsTable.COL_BODY, sms.getBody());
		cv.put(ReceivedSmsTable.COL_NETMCC, sms.getNetMCC());
		cv.put(ReceivedSmsTable.COL_NETMNC, sms.getNetMNC());		
		try{
			db.insert(ReceivedSmsTable.TABLE_RECEIVED_SMS, null, cv);
			logger.info("Adding received sms:"+cv.toString());			
		}catch(SQLException e){
			logger.debug("DbAdapter" + "insertReceivedSms" + " - SQLException - " + e.getMessage());
		}		
	}
		
	public List<ReceivedSms> getReceivedSmss(){
		List<ReceivedSms> smss = new ArrayList<ReceivedSms>();
		String[] resultColumns = {
				ReceivedSmsTable.COL_ID,
				ReceivedSmsTable.COL_SENDER,
				ReceivedSmsTable.COL_SMSC,
				ReceivedSmsTable.COL_SMSC_TS,
				ReceivedSmsTable.COL_TS,
				ReceivedSmsTable.COL_BODY,
				ReceivedSmsTable.COL_NETMCC,
				ReceivedSmsTable.COL_NETMNC
				};

		// No ordering is requested; an empty table gives an empty list.
		Cursor cursor = db.query(ReceivedSmsTable.TABLE_RECEIVED_SMS,
				resultColumns, null, null, null, null, null, null);
		
		if (cursor != null) {

			if(cursor.getCount() > 0){			
				cursor.moveToFirst();			
				while(cursor.isAfterLast() == false){				
					// The row id becomes the ReceivedSms key, which deleteReceivedSms later uses
					// to find the row.
					int key = cursor.getInt(cursor.getColumnIndex(ReceivedSmsTable.COL_ID));
					String sender = cursor.getString(cursor.getColumnIndex(ReceivedSmsTable.COL_SENDER));
					String smsc = cursor.getString(cursor.getColumnIndex(ReceivedSmsTable.COL_SMSC));
					long smsc_timestamp = cursor.getLong(cursor.getColumnIndex(ReceivedSmsTable.COL_SMSC_TS));
					long timestamp = cursor.getLong(cursor.getColumnIndex(ReceivedSmsTable.COL_TS));
					String body = cursor.getString(cursor.getColumnIndex(ReceivedSmsTable.COL_BODY));
					String netmcc = cursor.getString(cursor.getColumnIndex(ReceivedSmsTable.COL_NETMCC));
					String netmnc = cursor.getString(cursor.getColumnIndex(ReceivedSmsTable.COL_NETMNC));
					// Constructor arguments run sender, body, smsc, smsc timestamp, timestamp,
					// mcc, mnc, which differs from the column order above.
					ReceivedSms sms = new ReceivedSms(sender,body,smsc,smsc_timestamp,timestamp, netmcc, netmnc);
					sms.setKey(key);					
					smss.add(sms);					
					cursor.moveToNext();				
				}
			}

			cursor.close();
		}
		
		return smss;
	}
	
	public boolean deleteReceivedSms(ReceivedSms sms){
		boolean result = false;
		// Matches the row id against the SMS key; the result is true only when a row was actually
		// removed.
		String where = ReceivedSmsTable.COL_ID + "=" + Integer.toString(sms.getKey());					
		try{
			if(db.delete(ReceivedSmsTable.TABLE_RECEIVED_SMS,where,null) > 0){
				result = true;
			}else{
				result = false;
			}
		}catch(SQLException e){
			logger.debug("DbAdapter" + "deleteReceivedSms" + " - SQLException - " + e.getMessage());
		}		
		return result;		
	}
}
