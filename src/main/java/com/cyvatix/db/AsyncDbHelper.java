/*
 * Keeps the bookkeeping for a sync process in a SQLite file, async.db, made of four tables. One
 * table holds a row per user email with per-type sync counts, their last-update times and a Wi-Fi
 * preference. Two tables are filled by insertBufferData and insertLocalChangeData, and an error
 * table receives rows moved by flagDataToError. Rows in these three data tables share one schema
 * and are addressed by the pair of uuid and update time: a caller lists the pairs as SimpleData,
 * fetches the stored JSON for one pair into an AsyncTa, AsyncLocation or AsyncNotes, then deletes
 * that row or moves it to the error table. All methods reach the database through the static
 * instance, so getInstance must have run before any of them is called.
 */
package com.cyvatix.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.cyvatix.JijiApp;
import com.cyvatix.models.async.AsyncLocation;
import com.cyvatix.models.async.AsyncNotes;
import com.cyvatix.models.async.AsyncSyncCount;
import com.cyvatix.models.async.AsyncTa;
import com.cyvatix.models.async.SimpleData;
import com.cyvatix.utils.StringUtils;

import java.util.Vector;

/**
 * As a SQLiteOpenHelper, the tables are created by onCreate the first time a readable or writable
 * database is requested, not when the helper is constructed.
 */
public class AsyncDbHelper extends SQLiteOpenHelper {

	public static final String ASYNCED_DATA_STATUS_PROCESSED = "processed";
	public static final String ASYNCED_DATA_STATUS_PROCESSING = "process";

	/**
	 * Type tags stored in the datatype column and used to pick the sync-count columns; image has
	 * no columns of its own, so it maps to the notes columns like any unrecognised type.
	 */
	public static final String DATATYPE_IMAGE = "image";
	public static final String DATATYPE_WITHTA = "withta";
	public static final String DATATYPE_LOCATION = "location";
	public static final String DATATYPE_NOTES = "notes";

	/**
	 * Opening a database file created at a lower version runs onUpgrade, which adds the error
	 * table to version 1 files.
	 */
	private static final int DB_VERSION = 2;

	private static final String DB_NAME = "async.db";

	public static final String TABLE_ASYNC_UNDER_ASYNCED_NAME = "async_under_asynced";
	public static final String TABLE_ASYNC_UNDER_SEND_NAME = "async_under_send";
	private static final String TABLE_ASYNC_ERROR_DATA_NAME ="async_error_data";
	private static final String TABLE_ASYNC_USER_NAME = "async_user";

	// async user
	private static final String COL_USER_EMAIL = "useremail";
	private static final String COL_USER_ID = "userid";
	/**
	 * Each data type has a count column and a matching time column; getSyncCountColumnByDataType
	 * and getUpdateTimeColumnByDataType pick between them.
	 */
	private static final String COL_USER_LOCATION_SYNCCOUNT = "locationsynccount";
	private static final String COL_USER_NOTES_SYNCCOUNT = "notesynccount";
	private static final String COL_USER_WITHTA_SYNCCOUNT = "withtasynccount";
	private static final String COL_USER_WITHTA_SYNCCOUNT_TIME = "withtasynccounttime";
	private static final String COL_USER_LOCATION_SYNCCOUNT_TIME = "locationsynccounttime";
	private static final String COL_USER_NOTES_SYNCCOUNT_TIME = "notesynccounttime";
	/**
	 * Holds "yes", "no", or the empty string that addUserIfNeed writes to mean no choice has been
	 * made yet.
	 */
	private static final String COL_USER_SETTING_NEED_WIFI = "settingneedwifi";

	// async data

	private static final String COL_ASYNCED_DATA_ID = "dataid";
	/**
	 * Same column name as COL_USER_EMAIL, but used in the three data tables.
	 */
	private static final String COL_ASYNCED_USER_EMAIL = "useremail";
	private static final String COL_ASYNCED_DATA_TYPE = "datatype";
	private static final String COL_ASYNCED_DATA_UUID = "datauuid";
	/**
	 * Written only by flagDataToError, with the name of the table the row came from; the other
	 * inserts leave it unset.
	 */
	private static final String COL_ASYNCED_DATA_STATUS = "datastatus";
	/**
	 * Together with datauuid this identifies one entry for fetching and deleting; the value is
	 * whatever long the caller passes in, not generated here.
	 */
	private static final String COL_ASYNCED_DATA_UPDATE_TIME = "dataupdatetime";
	/**
	 * JSON payload stored as given; this class never parses it.
	 */
	private static final String COL_ASYNCED_DATA = "json_data";

	public static final String USER_SETTING_NEED_WIFI_ON = "yes";
	public static final String USER_SETTING_NEED_WIFI_OFF = "no";

	/**
	 * Shared helper created by getInstance; every instance method reads this field rather than
	 * this, so even a helper built directly with a constructor works on the shared one.
	 */
	private static AsyncDbHelper instance = null;

	/**
	 * Opens async.db at DB_VERSION with the default cursor factory; getInstance uses this
	 * constructor.
	 */
	public AsyncDbHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	/**
	 * Lets a caller choose file name, cursor factory and version; the query methods still go
	 * through the static instance.
	 */
	public AsyncDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
			int version) {
		super(context, name, factory, version);
	}

	/**
	 * Creates the helper on the first call from the context returned by JijiApp.getContext and
	 * returns the same object on every later call.
	 */
	public static AsyncDbHelper getInstance()
	{
		// Android singleton pattern
		if (instance == null)
		{
			instance = new AsyncDbHelper(JijiApp.getContext());
		}
		return instance;
	}

	/**
	 * Runs the statements in order, skipping null or blank strings; a null or empty array does
	 * nothing, and a failing statement throws before the rest run.
	 */
	private void execSQL(SQLiteDatabase db, String... sql) {
		if (sql == null || sql.length == 0)
			return;
		for (String s : sql) {
			if (s != null && s.trim().length() > 0)
				db.execSQL(s);
		}
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// All four tables are created inside one transaction that is committed only if every
		// statement succeeds.
		db.beginTransaction();
		try {
			execSQL(db, CREATE_ASYNC_USER_SQL);
			execSQL(db, CREATE_ASYNC_UNDER_ASYNCED_SQL);
			execSQL(db, CREATE_ASYNC_UNDER_SEND_SQL);
			execSQL(db, CREATE_ASYNC_ERROR_DATA_SQL);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVer, int newVer) {
	    // Tables are only created here if they don't already exist
		if (oldVer < 2)
		{
			// Databases created at version 1 lack the error table, so only that table is added
			// here; the statement repeats CREATE_ASYNC_ERROR_DATA_SQL and the two must stay
			// identical. An upgrade from version 2 or higher does nothing.
			db.beginTransaction();
			try {
				execSQL(db,
						"CREATE TABLE IF NOT EXISTS "+TABLE_ASYNC_ERROR_DATA_NAME+" ( "
						+ COL_ASYNCED_DATA_ID
						+ " INTEGER PRIMARY KEY AUTOINCREMENT, "
						+ COL_ASYNCED_USER_EMAIL
						+ " TEXT, "
						+ COL_ASYNCED_DATA_TYPE
						+ " VARCHAR(20), "
						+ COL_ASYNCED_DATA_UUID
						+ " VARCHAR(50), "
						+ COL_ASYNCED_DATA_STATUS
						+ " VARCHAR(20), "

						+ COL_ASYNCED_DATA_UPDATE_TIME
						+ " INTEGER DEFAULT 0, "

						+ COL_ASYNCED_DATA + " TEXT );");
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}
	}
	
	/**
	 * Closes the shared instance and any database it has open; a later getReadableDatabase or
	 * getWritableDatabase call reopens the file.
	 */
	public void closeDatabase() {
		instance.close();
	}

	/**
	 * useremail is UNIQUE, so there is at most one row per email and a second insert for the same
	 * email fails, making SQLiteDatabase.insert return -1. The three time columns default to 0,
	 * which addUserIfNeed relies on since it does not set them.
	 */
	private static final String CREATE_ASYNC_USER_SQL = "CREATE TABLE IF NOT EXISTS "
			+ TABLE_ASYNC_USER_NAME
			+ " ( "
			+ COL_USER_ID
			+ " INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ COL_USER_EMAIL
			+ " TEXT UNIQUE, "
			+ COL_USER_NOTES_SYNCCOUNT
			+ " INTEGER, "
			+ COL_USER_LOCATION_SYNCCOUNT
			+ " INTEGER, "
			+ COL_USER_WITHTA_SYNCCOUNT
			+ " INTEGER, "

			+ COL_USER_NOTES_SYNCCOUNT_TIME                         //timestamps of last update request.
			+ " INTEGER DEFAULT 0, "
			+ COL_USER_LOCATION_SYNCCOUNT_TIME
			+ " INTEGER DEFAULT 0, "
			+ COL_USER_WITHTA_SYNCCOUNT_TIME
			+ " INTEGER DEFAULT 0, "

			+ COL_USER_SETTING_NEED_WIFI + " VARCHAR(20) );";

	/**
	 * Holds rows written by insertBufferData; its layout matches the send and error tables, which
	 * lets flagDataToError copy a row column by column.
	 */
	private static final String CREATE_ASYNC_UNDER_ASYNCED_SQL = "CREATE TABLE IF NOT EXISTS "
			+ TABLE_ASYNC_UNDER_ASYNCED_NAME
			+ " ( "
			+ COL_ASYNCED_DATA_ID
			+ " INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ COL_ASYNCED_USER_EMAIL
			+ " TEXT, "
			+ COL_ASYNCED_DATA_TYPE
			+ " VARCHAR(20), "
			+ COL_ASYNCED_DATA_UUID
			+ " VARCHAR(50), "
			+ COL_ASYNCED_DATA_STATUS
			+ " VARCHAR(20), "

			+ COL_ASYNCED_DATA_UPDATE_TIME
			+ " INTEGER DEFAULT 0, "

			+ COL_ASYNCED_DATA + " TEXT );";

	/**
	 * Holds rows written by insertLocalChangeData.
	 */
	private static final String CREATE_ASYNC_UNDER_SEND_SQL = "CREATE TABLE IF NOT EXISTS "
			+ TABLE_ASYNC_UNDER_SEND_NAME
			+ " ( "
			+ COL_ASYNCED_DATA_ID
			+ " INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ COL_ASYNCED_USER_EMAIL
			+ " TEXT, "
			+ COL_ASYNCED_DATA_TYPE
			+ " VARCHAR(20), "
			+ COL_ASYNCED_DATA_UUID
			+ " VARCHAR(50), "
			+ COL_ASYNCED_DATA_STATUS
			+ " VARCHAR(20), "

			+ COL_ASYNCED_DATA_UPDATE_TIME
			+ " INTEGER DEFAULT 0, "

			+ COL_ASYNCED_DATA + " TEXT );";
	
	/**
	 * Target of flagDataToError; onUpgrade carries a copy of this statement for version 1
	 * databases.
	 */
	private static final String CREATE_ASYNC_ERROR_DATA_SQL = "CREATE TABLE IF NOT EXISTS "
			+ TABLE_ASYNC_ERROR_DATA_NAME
			+ " ( "
			+ COL_ASYNCED_DATA_ID
			+ " INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ COL_ASYNCED_USER_EMAIL
			+ " TEXT, "
			+ COL_ASYNCED_DATA_TYPE
			+ " VARCHAR(20), "
			+ COL_ASYNCED_DATA_UUID
			+ " VARCHAR(50), "
			+ COL_ASYNCED_DATA_STATUS
			+ " VARCHAR(20), "

			+ COL_ASYNCED_DATA_UPDATE_TIME
			+ " INTEGER DEFAULT 0, "

			+ COL_ASYNCED_DATA + " TEXT );";
	
	// -----------------------------------SyncCount---------------------------------------//

	private String getSyncCountColumnByDataType(String dataType) {
		// Any other type, including DATATYPE_IMAGE, falls back to the notes column, so "image"
		// yields notesynccount. dataType must not be null because equals is called on it.
		String retString = COL_USER_NOTES_SYNCCOUNT;
		if (dataType.equals(DATATYPE_LOCATION)) {
			retString = COL_USER_LOCATION_SYNCCOUNT;
		} else if (dataType.equals(DATATYPE_WITHTA)) {
			retString = COL_USER_WITHTA_SYNCCOUNT;
		} else if (dataType.equals(DATATYPE_NOTES)) {
			retString = COL_USER_NOTES_SYNCCOUNT;
		}
		return retString;
	}

	private String getUpdateTimeColumnByDataType(String dataType) {
		// Mirrors getSyncCountColumnByDataType for the timestamp columns, with the same fallback
		// to the notes column.
		String retString = COL_USER_NOTES_SYNCCOUNT_TIME;
		if (dataType.equals(DATATYPE_LOCATION)) {
			retString = COL_USER_LOCATION_SYNCCOUNT_TIME;
		} else if (dataType.equals(DATATYPE_WITHTA)) {
			retString = COL_USER_WITHTA_SYNCCOUNT_TIME;
		} else if (dataType.equals(DATATYPE_NOTES)) {
			retString = COL_USER_NOTES_SYNCCOUNT_TIME;
		}
		return retString;
	}

	public long getSyncCountByDataType(String userEmail, String dataType) {
		// Stays -1 when the email has no user row, which callers can tell apart from the 0 that
		// addUserIfNeed stores.
		long ret = -1;
		Cursor cursor = null;
		try {
			SQLiteDatabase db = instance.getReadableDatabase();

			String retColumnString = getSyncCountColumnByDataType(dataType);

			// The column name always comes from the fixed constants, never from the caller's
			// string, so only the email needs to be a bound argument.
			cursor = db.query(TABLE_ASYNC_USER_NAME,
					new String[] { retColumnString }, COL_USER_EMAIL + "=?",
					new String[] { userEmail }, null, null, null,
					String.valueOf(1));

			if (cursor.moveToFirst()) {
				ret = cursor.getLong(cursor.getColumnIndex(retColumnString));
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return ret;
	}

	public AsyncSyncCount getAllSyncCount(String userEmail) {
		// Stays null when the email has no row, so callers must check for null.
		AsyncSyncCount asyncSyncCount = null;
		Cursor cursor = null;
		try {
			SQLiteDatabase db = instance.getReadableDatabase();
			cursor = db
					.query(TABLE_ASYNC_USER_NAME,
							new String[] { COL_USER_LOCATION_SYNCCOUNT,
									COL_USER_WITHTA_SYNCCOUNT,
									COL_USER_NOTES_SYNCCOUNT,
									COL_USER_LOCATION_SYNCCOUNT_TIME,
									COL_USER_WITHTA_SYNCCOUNT_TIME,
									COL_USER_NOTES_SYNCCOUNT_TIME },
							COL_USER_EMAIL + "=?", new String[] { userEmail },
							null, null, null, String.valueOf(1));

			if (cursor.moveToFirst()) {
				// The counts are passed as notes, location, withta; columns are read by name, so
				// the order in the query's column list does not matter.
				asyncSyncCount = new AsyncSyncCount(cursor.getLong(cursor
						.getColumnIndex(COL_USER_NOTES_SYNCCOUNT)),
						cursor.getLong(cursor
								.getColumnIndex(COL_USER_LOCATION_SYNCCOUNT)),
						cursor.getLong(cursor
								.getColumnIndex(COL_USER_WITHTA_SYNCCOUNT)));

				// add the last update times to the returned sync count

				asyncSyncCount.setTaLastUpdateTime(cursor.getLong(cursor
								.getColumnIndex(COL_USER_WITHTA_SYNCCOUNT_TIME)));
				asyncSyncCount.setLocLastUpdateTime(cursor.getLong(cursor
						.getColumnIndex(COL_USER_LOCATION_SYNCCOUNT_TIME)));
				asyncSyncCount.setNoteLastUpdateTime(cursor.getLong(cursor
						.getColumnIndex(COL_USER_NOTES_SYNCCOUNT_TIME)));

			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return asyncSyncCount;
	}

	/**
	 * Sets one timestamp column for the user, e.g. type "location" with time 1500 writes 1500 to
	 * locationsynccounttime. Returns false when no row has that email, so addUserIfNeed must have
	 * created the row first.
	 */
	public boolean updateUpdateTimeByDataType(String userEmail, String dataType, long time) {
		String retColumnString = getUpdateTimeColumnByDataType(dataType);
		SQLiteDatabase db = instance.getWritableDatabase();
		ContentValues contentValues = new ContentValues();
		contentValues.put(retColumnString, time);
		return db.update(TABLE_ASYNC_USER_NAME, contentValues, COL_USER_EMAIL
				+ "=?", new String[] { userEmail }) > 0;
	}

	/**
	 * Same pattern as updateUpdateTimeByDataType but for the count column; the new value replaces
	 * the stored count rather than being added to it.
	 */
	public boolean updateSyncCountByDataType(String userEmail, String dataType,
			long newSyncCount) {
		String retColumnString = getSyncCountColumnByDataType(dataType);
		SQLiteDatabase db = instance.getWritableDatabase();
		ContentValues contentValues = new ContentValues();
		contentValues.put(retColumnString, newSyncCount);
		return db.update(TABLE_ASYNC_USER_NAME, contentValues, COL_USER_EMAIL
				+ "=?", new String[] { userEmail }) > 0;
	}

	// -----------------------------------WifiSettingForAsync---------------------------------------//

	public boolean hasSetUserWifiSettingForAsync(String userEmail) {
		// Starts empty, so a missing user row counts as not set.
		String ret = "";
		Cursor cursor = null;
		try {
			SQLiteDatabase db = instance.getReadableDatabase();
			cursor = db.query(TABLE_ASYNC_USER_NAME,
					new String[] { COL_USER_SETTING_NEED_WIFI }, COL_USER_EMAIL
							+ "=?", new String[] { userEmail }, null, null,
					null, String.valueOf(1));

			if (cursor.moveToFirst()) {
				ret = cursor.getString(cursor
						.getColumnIndex(COL_USER_SETTING_NEED_WIFI));
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		// Decided by StringUtils.isNullOrEmpty on the stored value, which starts as the empty
		// string written by addUserIfNeed and changes only through updateWifiSettingForAsync.
		return !StringUtils.isNullOrEmpty(ret);
	}

	public boolean getUserWifiSettingForAsync(String userEmail) {
		// Defaults to "yes", so with no user row the method reports that Wi-Fi is needed. Only an
		// exact "yes" gives true: a stored "no" or the empty string from addUserIfNeed both give
		// false.
		String ret = USER_SETTING_NEED_WIFI_ON;
		Cursor cursor = null;
		try {
			SQLiteDatabase db = instance.getReadableDatabase();
			cursor = db.query(TABLE_ASYNC_USER_NAME,
					new String[] { COL_USER_SETTING_NEED_WIFI }, COL_USER_EMAIL
							+ "=?", new String[] { userEmail }, null, null,
					null, String.valueOf(1));

			if (cursor.moveToFirst()) {
				ret = cursor.getString(cursor
						.getColumnIndex(COL_USER_SETTING_NEED_WIFI));
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return ret.equals(USER_SETTING_NEED_WIFI_ON);
	}

	public boolean updateWifiSettingForAsync(boolean isNeedWifi, String userEmail) {
		String newSettingString;
		// The flag is stored as the text "yes" or "no".
		if (isNeedWifi) {
			newSettingString = USER_SETTING_NEED_WIFI_ON;
		} else {
			newSettingString = USER_SETTING_NEED_WIFI_OFF;
		}
		int errorCount = 0;
		try {
			SQLiteDatabase db = instance.getWritableDatabase();
			ContentValues contentValues = new ContentValues();
			contentValues.put(COL_USER_SETTING_NEED_WIFI, newSettingString);
			// True only when a user row for the email was changed; with no row nothing is written
			// and false is returned.
			return db.update(TABLE_ASYNC_USER_NAME, contentValues,
					COL_USER_EMAIL + "=?", new String[] { userEmail }) > 0;
		}
		catch (Throwable e) {
			if (errorCount<=0)
				throw e;
		}
		return true;
	}

	// -----------------------------------User---------------------------------------//

	public boolean addUserIfNeed(String userEmail) {
		// True only when this call inserted the row; an existing user, or an insert returning -1,
		// gives false.
		boolean ret = false;
		Cursor cursor = null;
		try {
			// A writable handle is taken even though the first step is a read, because the same
			// handle performs the insert.
			SQLiteDatabase db = instance.getWritableDatabase();

			cursor = db.query(TABLE_ASYNC_USER_NAME,
					new String[] { COL_USER_EMAIL }, COL_USER_EMAIL + "=?",
					new String[] { userEmail }, null, null, null,
					String.valueOf(1));

			// Inserts only when the query found no row for the email.
			if (cursor.moveToFirst() == false) {
				ContentValues contentValues = new ContentValues();
				contentValues.put(COL_USER_EMAIL, userEmail);
				// The empty string marks the Wi-Fi setting as not chosen, which
				// hasSetUserWifiSettingForAsync reads as false; counts start at 0 and the time
				// columns take their default 0.
				contentValues.put(COL_USER_SETTING_NEED_WIFI, "");
				contentValues.put(COL_USER_NOTES_SYNCCOUNT, 0);
				contentValues.put(COL_USER_LOCATION_SYNCCOUNT, 0);
				contentValues.put(COL_USER_WITHTA_SYNCCOUNT, 0);
				ret = db.insert(TABLE_ASYNC_USER_NAME, null, contentValues) > 0 ? true
						: false;
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return ret;
	}

	/**
	 * Only checks for a row; unlike addUserIfNeed it never creates one.
	 */
	public boolean isUserInDb(String userEmail) {
		boolean ret = false;
		Cursor cursor = null;
		try {
			SQLiteDatabase db = instance.getWritableDatabase();

			cursor = db.query(TABLE_ASYNC_USER_NAME,
					new String[] { COL_USER_EMAIL }, COL_USER_EMAIL + "=?",
					new String[] { userEmail }, null, null, null,
					String.valueOf(1));

			ret = cursor.moveToFirst();

		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return ret;
	}

	// -----------------------------------SyncedData---------------------------------------//

	public boolean insertBufferData(String dataType, String userEmail, 
			long modifiedTime, String json, String uuid) {
		boolean ret = false;
		Cursor cursor = null;
		try {
			// Only rows with the same uuid and type and a strictly older time are removed before
			// the insert. For example, a stored row at time 100 is replaced when inserting time
			// 150, but inserting time 80 keeps the row at 100 and adds a second row for that uuid.
			SQLiteDatabase db = instance.getWritableDatabase();
			
			//Delete cache if exists
			db.delete(TABLE_ASYNC_UNDER_ASYNCED_NAME,  			//delete items under asynced table.
					COL_ASYNCED_DATA_UUID + "=? AND "                    //where uuid equals to uuid
					+ COL_ASYNCED_DATA_UPDATE_TIME + "<?"            //where the update time is older
					+ " AND " + COL_ASYNCED_DATA_TYPE + "=?",                //where the data type is the same.
					new String[] { uuid, String.valueOf(modifiedTime), dataType });

			
			// now we're good to insert.
			ContentValues contentValues = new ContentValues();
			// The status column is left unset and the row id comes from AUTOINCREMENT.
			contentValues.put(COL_ASYNCED_USER_EMAIL, userEmail);
			contentValues.put(COL_ASYNCED_DATA_TYPE, dataType);
			contentValues.put(COL_ASYNCED_DATA, json);
			contentValues.put(COL_ASYNCED_DATA_UUID, uuid);
			contentValues.put(COL_ASYNCED_DATA_UPDATE_TIME, modifiedTime);
			// True when insert returned a row id; the delete result is not part of the return
			// value, and since delete and insert are separate statements a failed insert still
			// leaves older rows removed.
			ret = db.insert(TABLE_ASYNC_UNDER_ASYNCED_NAME, null,
					contentValues) > 0 ? true : false;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return ret;
	}

	/**
	 * Same replace-older-then-insert rule as insertBufferData, applied to the send table.
	 */
	public boolean insertLocalChangeData(String dataType, String userEmail,
			long modifiedTime, String json, String uuid) {

		boolean ret = false;
		Cursor cursor = null;
		try {
			// Example: with a stored row for a uuid at time 200, inserting time 300 removes it,
			// while inserting 200 again keeps it and adds a row with the same pair, so later
			// exact-time lookups find two matches.
			SQLiteDatabase db = instance.getWritableDatabase();

			//Delete cache if exists.
			db.delete(TABLE_ASYNC_UNDER_SEND_NAME,  //delete item under send table.
					COL_ASYNCED_DATA_UUID + "=? AND "                    //where uuid equals to provided uuid
					+ COL_ASYNCED_DATA_UPDATE_TIME + "<?"            //and update time is older.
					+ " AND " + COL_ASYNCED_DATA_TYPE + "=?",
					new String[] { uuid, String.valueOf(modifiedTime), dataType });


			ContentValues contentValues = new ContentValues();
			contentValues.put(COL_ASYNCED_USER_EMAIL, userEmail);
			contentValues.put(COL_ASYNCED_DATA_TYPE, dataType);
			contentValues.put(COL_ASYNCED_DATA, json);
			contentValues.put(COL_ASYNCED_DATA_UUID, uuid);
			contentValues.put(COL_ASYNCED_DATA_UPDATE_TIME, modifiedTime);
			ret = db.insert(TABLE_ASYNC_UNDER_SEND_NAME, null,
					contentValues) > 0 ? true : false;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return ret;
	}

	/**
	 * Lists every row for the email with its type, uuid and time but not the JSON, which callers
	 * fetch per entry with the getAsync...FromUnderAsynced methods. Returns an empty vector, not
	 * null, when there are none; order is whatever SQLite gives, since no ordering is requested.
	 */
	public Vector<SimpleData> getSimpleDatasFromUnderAsynced(String userEmail) {
		Cursor cursor = null;
		Vector<SimpleData> simpleDatas = new Vector<SimpleData>();
		try {
			SQLiteDatabase db = instance.getReadableDatabase();

			cursor = db.query(TABLE_ASYNC_UNDER_ASYNCED_NAME, new String[] {
					COL_ASYNCED_DATA_UUID, COL_ASYNCED_DATA_TYPE,
					COL_ASYNCED_DATA_UPDATE_TIME }, COL_ASYNCED_USER_EMAIL
					+ "=?", new String[] { userEmail }, null, null, null, null);
			// A fresh cursor sits before the first row, so moveToNext visits every row starting
			// with the first.
			while (cursor.moveToNext() == true) {
				// SimpleData receives type, uuid, then time.
				SimpleData simpleData = new SimpleData(
						cursor.getString(cursor
								.getColumnIndex(COL_ASYNCED_DATA_TYPE)),
						cursor.getString(cursor
								.getColumnIndex(COL_ASYNCED_DATA_UUID)),
						cursor.getLong(cursor
								.getColumnIndex(COL_ASYNCED_DATA_UPDATE_TIME)));
				simpleDatas.add(simpleData);
			}

		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return simpleDatas;
	}

	/**
	 * table may name any of the three data tables, since all have the useremail column;
	 * isNeedAsynced passes the send and asynced tables. The name goes into the query unbound, so
	 * it must come from the table constants.
	 */
	public boolean hasDataUnderAsynced(String userEmail, String table) {
		boolean ret = false;
		Cursor cursor = null;
		try {
			SQLiteDatabase db = instance.getReadableDatabase();

			cursor = db.query(table, new String[] {
					COL_ASYNCED_DATA_UUID, COL_ASYNCED_DATA_TYPE,
					COL_ASYNCED_DATA_UPDATE_TIME }, COL_ASYNCED_USER_EMAIL
					+ "=?", new String[] { userEmail }, null, null, null, null);
			// Only whether any row exists matters; the selected columns are never read.
			if (cursor.moveToFirst()) {
				ret = true;
			}

		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return ret;
	}

	/**
	 * Same as getSimpleDatasFromUnderAsynced, but reading the send table.
	 */
	public Vector<SimpleData> getSimpleDatasFromUnderSent(String userEmail) {
		Cursor cursor = null;
		Vector<SimpleData> simpleDatas = new Vector<SimpleData>();
		try {
			SQLiteDatabase db = instance.getReadableDatabase();

			cursor = db.query(TABLE_ASYNC_UNDER_SEND_NAME, new String[] {
					COL_ASYNCED_DATA_UUID, COL_ASYNCED_DATA_TYPE,
					COL_ASYNCED_DATA_UPDATE_TIME }, COL_ASYNCED_USER_EMAIL
					+ "=?", new String[] { userEmail }, null, null, null, null);
			while (cursor.moveToNext() == true) {
				SimpleData simpleData = new SimpleData(
						cursor.getString(cursor
								.getColumnIndex(COL_ASYNCED_DATA_TYPE)),
						cursor.getString(cursor
								.getColumnIndex(COL_ASYNCED_DATA_UUID)),
						cursor.getLong(cursor
								.getColumnIndex(COL_ASYNCED_DATA_UPDATE_TIME)));
				simpleDatas.add(simpleData);
			}

		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return simpleDatas;
	}

	/**
	 * Matches by uuid and time only, across every user and data type, and returns whether at least
	 * one row was removed.
	 */
	public boolean deleteAsyncDataUnderSent(String uuid, long updateTime) {
		SQLiteDatabase db = instance.getWritableDatabase();
		// only the entry with exactly this update time is removed
		int res = db.delete(TABLE_ASYNC_UNDER_SEND_NAME, COL_ASYNCED_DATA_UUID
				+ "=? AND " + COL_ASYNCED_DATA_UPDATE_TIME + "=?", new String[] {
				uuid, String.valueOf(updateTime) });
		return res > 0 ? true : false;
	}

	/**
	 * Counterpart for the asynced table, matched the same way.
	 */
	public boolean deleteAsyncDataUnderAsynced(String uuid, long updateTime) {
		SQLiteDatabase db = instance.getWritableDatabase();
		int res = db.delete(TABLE_ASYNC_UNDER_ASYNCED_NAME,
				COL_ASYNCED_DATA_UUID + "=? AND " + COL_ASYNCED_DATA_UPDATE_TIME + "=?",
				new String[] { uuid, String.valueOf(updateTime) });
		return res > 0 ? true : false;
	}

	/**
	 * Returns a new AsyncTa even when no row matches, with JSON and uuid left unset, so a miss
	 * cannot be detected by null. The lookup does not filter on data type, so any row with this
	 * uuid and time is used.
	 */
	public AsyncTa getAsyncTaFromUnderAsynced(SimpleData simpleData) {
		AsyncTa asyncTa = new AsyncTa();
		Cursor cursor = null;
		try {
			SQLiteDatabase db = instance.getReadableDatabase();

			String uuid = simpleData.getUuid();
			long updateTime = simpleData.getUpdateTime();

			cursor = db.query(TABLE_ASYNC_UNDER_ASYNCED_NAME, new String[] {
					COL_ASYNCED_DATA_UUID, COL_ASYNCED_DATA_TYPE,
					COL_ASYNCED_DATA_UPDATE_TIME, COL_ASYNCED_DATA },
					COL_ASYNCED_DATA_UUID + "=? AND "
							+ COL_ASYNCED_DATA_UPDATE_TIME + "=?", new String[] {
						uuid, String.valueOf(updateTime) }, null, null,
					null, null);
			// If several rows share the pair, only the first one returned is read.
			if (cursor.moveToFirst()) {
				asyncTa.setJsonString(cursor.getString(cursor
						.getColumnIndex(COL_ASYNCED_DATA)));
				asyncTa.setUuid(uuid);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return asyncTa;
	}

	/**
	 * Same lookup as getAsyncTaFromUnderAsynced, filling an AsyncLocation.
	 */
	public AsyncLocation getAsyncLocFromUnderAsynced(SimpleData simpleData) {
		AsyncLocation location = new AsyncLocation();
		Cursor cursor = null;
		try {
			SQLiteDatabase db = instance.getReadableDatabase();

			String uuid = simpleData.getUuid();
			long updateTime = simpleData.getUpdateTime();

			cursor = db.query(TABLE_ASYNC_UNDER_ASYNCED_NAME, new String[] {
					COL_ASYNCED_DATA_UUID, COL_ASYNCED_DATA_TYPE,
					COL_ASYNCED_DATA_UPDATE_TIME, COL_ASYNCED_DATA },
					COL_ASYNCED_DATA_UUID + "=? AND "
							+ COL_ASYNCED_DATA_UPDATE_TIME + "=?", new String[] {
						uuid, String.valueOf(updateTime) }, null, null,
					null, null);
			if (cursor.moveToFirst()) {
				location.setJsonString(cursor.getString(cursor
						.getColumnIndex(COL_ASYNCED_DATA)));
				location.setUuid(uuid);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return location;
	}

	/**
	 * Same lookup as getAsyncTaFromUnderAsynced, filling an AsyncNotes.
	 */
	public AsyncNotes getAsyncNotesFromUnderAsynced(SimpleData simpleData) {
		AsyncNotes note = new AsyncNotes();
		Cursor cursor = null;
		try {
			SQLiteDatabase db = instance.getReadableDatabase();

			String uuid = simpleData.getUuid();
			long updateTime = simpleData.getUpdateTime();

			cursor = db.query(TABLE_ASYNC_UNDER_ASYNCED_NAME, new String[] {
					COL_ASYNCED_DATA_UUID, COL_ASYNCED_DATA_TYPE,
					COL_ASYNCED_DATA_UPDATE_TIME, COL_ASYNCED_DATA },
					COL_ASYNCED_DATA_UUID + "=? AND "
							+ COL_ASYNCED_DATA_UPDATE_TIME + "=?", new String[] {
						uuid, String.valueOf(updateTime) }, null, null,
					null, null);
			if (cursor.moveToFirst()) {
				note.setJsonString(cursor.getString(cursor
						.getColumnIndex(COL_ASYNCED_DATA)));
				note.setUuid(uuid);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return note;
	}

	/**
	 * Same as getAsyncTaFromUnderAsynced, but reading the send table that insertLocalChangeData
	 * writes.
	 */
	public AsyncTa getAsyncTaFromUnderSent(SimpleData simpleData) {
		AsyncTa asyncTa = new AsyncTa();
		Cursor cursor = null;
		try {
			SQLiteDatabase db = instance.getReadableDatabase();

			String uuid = simpleData.getUuid();
			long updateTime = simpleData.getUpdateTime();

			cursor = db.query(TABLE_ASYNC_UNDER_SEND_NAME, new String[] {
					COL_ASYNCED_DATA_UUID, COL_ASYNCED_DATA_TYPE,
					COL_ASYNCED_DATA_UPDATE_TIME, COL_ASYNCED_DATA },
					COL_ASYNCED_DATA_UUID + "=? AND "
							+ COL_ASYNCED_DATA_UPDATE_TIME + "=?", new String[] {
						uuid, String.valueOf(updateTime) }, null, null,
					null, null);
			if (cursor.moveToFirst()) {
				asyncTa.setJsonString(cursor.getString(cursor
						.getColumnIndex(COL_ASYNCED_DATA)));
				asyncTa.setUuid(uuid);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return asyncTa;
	}

	/**
	 * Send-table lookup filling an AsyncLocation, with the same miss behaviour.
	 */
	public AsyncLocation getAsyncLocFromUnderSent(SimpleData simpleData) {
		AsyncLocation location = new AsyncLocation();
		Cursor cursor = null;
		try {
			SQLiteDatabase db = instance.getReadableDatabase();

			String uuid = simpleData.getUuid();
			long updateTime = simpleData.getUpdateTime();

			cursor = db.query(TABLE_ASYNC_UNDER_SEND_NAME, new String[] {
					COL_ASYNCED_DATA_UUID, COL_ASYNCED_DATA_TYPE,
					COL_ASYNCED_DATA_UPDATE_TIME, COL_ASYNCED_DATA },
					COL_ASYNCED_DATA_UUID + "=? AND "
							+ COL_ASYNCED_DATA_UPDATE_TIME + "=?", new String[] {
						uuid, String.valueOf(updateTime) }, null, null,
					null, null);
			if (cursor.moveToFirst()) {
				location.setJsonString(cursor.getString(cursor
						.getColumnIndex(COL_ASYNCED_DATA)));
				location.setUuid(uuid);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return location;
	}

	/**
	 * Send-table lookup filling an AsyncNotes, with the same miss behaviour.
	 */
	public AsyncNotes getAsyncNotesFromUnderSent(SimpleData simpleData) {
		AsyncNotes note = new AsyncNotes();
		Cursor cursor = null;
		try {
			SQLiteDatabase db = instance.getReadableDatabase();

			String uuid = simpleData.getUuid();
			long updateTime = simpleData.getUpdateTime();

			cursor = db.query(TABLE_ASYNC_UNDER_SEND_NAME, new String[] {
					COL_ASYNCED_DATA_UUID, COL_ASYNCED_DATA_TYPE,
					COL_ASYNCED_DATA_UPDATE_TIME, COL_ASYNCED_DATA },
					COL_ASYNCED_DATA_UUID + "=? AND "
							+ COL_ASYNCED_DATA_UPDATE_TIME + "=?", new String[] {
						uuid, String.valueOf(updateTime) }, null, null,
					null, null);
			if (cursor.moveToFirst()) {
				note.setJsonString(cursor.getString(cursor
						.getColumnIndex(COL_ASYNCED_DATA)));
				note.setUuid(uuid);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return note;
	}
	
	// Moves the entry described by simpleData out of the given table into the error table,
	// recording the source table as its status.
	public void flagDataToError(String table, SimpleData simpleData) {
		Cursor cursor = null;
		try {
			// The row is read before it is deleted because the error table needs its values; the
			// copied fields come from the first match only.
			SQLiteDatabase db = instance.getWritableDatabase();
			
			String uuid = simpleData.getUuid();
			long updateTime = simpleData.getUpdateTime();
			String email;
			String dataTypeString;
			String uuidString;
			// The source table name becomes the status, e.g. "async_under_send" for an entry taken
			// from the send table.
			String dataStatus = table;
			String dataText;

			cursor = db.query(table, new String[] {
					COL_ASYNCED_DATA_ID,
					COL_ASYNCED_USER_EMAIL, COL_ASYNCED_DATA_TYPE,
					COL_ASYNCED_DATA_UUID, COL_ASYNCED_DATA_STATUS,
					COL_ASYNCED_DATA_UPDATE_TIME, COL_ASYNCED_DATA },
					COL_ASYNCED_DATA_UUID + "=? AND "
							+ COL_ASYNCED_DATA_UPDATE_TIME + "=?", new String[] {
						uuid, String.valueOf(updateTime) }, null, null,
					null, null);
			// When nothing matches, nothing is deleted or inserted.
			if (cursor.moveToFirst()) {
				email = cursor.getString(cursor.getColumnIndex(COL_ASYNCED_USER_EMAIL));
				dataTypeString = cursor.getString(cursor.getColumnIndex(COL_ASYNCED_DATA_TYPE));
				uuidString = cursor.getString(cursor.getColumnIndex(COL_ASYNCED_DATA_UUID));
				dataText = cursor.getString(cursor.getColumnIndex(COL_ASYNCED_DATA));
				
				// Deletes every row with this uuid and time, while only one copy is inserted into
				// the error table.
				db.delete(table, COL_ASYNCED_DATA_UUID + "=? AND "
						+ COL_ASYNCED_DATA_UPDATE_TIME + "=?", new String[] {
						uuid, String.valueOf(updateTime) });
				// The original dataid is not copied; the error table assigns a new one.
				ContentValues contentValues = new ContentValues();
				contentValues.put(COL_ASYNCED_USER_EMAIL, email);
				contentValues.put(COL_ASYNCED_DATA_TYPE, dataTypeString);
				contentValues.put(COL_ASYNCED_DATA, dataText);
				contentValues.put(COL_ASYNCED_DATA_UUID, uuidString);
				contentValues.put(COL_ASYNCED_DATA_UPDATE_TIME, updateTime);
				contentValues.put(COL_ASYNCED_DATA_STATUS, dataStatus);
				db.insert(TABLE_ASYNC_ERROR_DATA_NAME, null,
						contentValues);
			}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
	}

	// ----------------------------------------------------------------------------------//

	public boolean isNeedAsynced(String userEmail) {
		// True when the user has rows waiting in the send or the asynced table; rows in the error
		// table do not count.
		boolean hasData = hasDataUnderAsynced(userEmail, TABLE_ASYNC_UNDER_SEND_NAME);
		boolean hasServerData = hasDataUnderAsynced(userEmail, TABLE_ASYNC_UNDER_ASYNCED_NAME);
		return hasData || hasServerData;
	}

	public void clearAsyncData() {
		// Removes all rows for every user from the four tables but keeps the tables; the
		// statements run one by one, so a failure part way leaves the earlier tables already
		// emptied.
		SQLiteDatabase db = instance.getWritableDatabase();
		execSQL(db, "DELETE FROM " + TABLE_ASYNC_USER_NAME);
		execSQL(db, "DELETE FROM " + TABLE_ASYNC_UNDER_ASYNCED_NAME);
		execSQL(db, "DELETE FROM " + TABLE_ASYNC_UNDER_SEND_NAME);
		execSQL(db, "DELETE FROM " + TABLE_ASYNC_ERROR_DATA_NAME);
	}
}
