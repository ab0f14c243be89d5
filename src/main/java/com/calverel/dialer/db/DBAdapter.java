/*
 * Keeps the call log in one SQLite table through an SQLiteOpenHelper, which creates the table on
 * first use. Call open before addCallInfoToDB or getCallInfo, since both use the handle that open
 * sets, and call close when done. Rows go in from CallInformation objects and come back as new
 * CallInformation lists, filtered by state and sorted newest first.
 */
package com.calverel.dialer.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

public class DBAdapter {
	private static final String DATABASE_NAME = "dialer.db";
	/**
	 * Raising this number runs onUpgrade, which drops the table and every stored call with it.
	 */
	private static final int DATABASE_VERSION = 1;
	private static final String TABLE_CALLLOG = "calllog";

	private static final String KEY_ID = "_id";
	private static final String KEY_NAME = "name";
	private static final String KEY_PHONENO = "phoneno";
	private static final String KEY_TIME = "time";
	private static final String KEY_DURATION = "duration";
	private static final String KEY_CALLACCEPTTIME = "callaccepttime";
	private static final String KEY_STATE = "state";

	private static final String CREATE_CALLLOG = "CREATE TABLE " + TABLE_CALLLOG + " ("
			+ KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ KEY_NAME + " TEXT, "
			+ KEY_PHONENO + " TEXT, "
			+ KEY_TIME + " INTEGER, "
			+ KEY_DURATION + " INTEGER, "
			+ KEY_CALLACCEPTTIME + " INTEGER, "
			+ KEY_STATE + " INTEGER);";

	private DatabaseHelper mDBHelper;
	private SQLiteDatabase mDb;

	private static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(CREATE_CALLLOG);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_CALLLOG);
			onCreate(db);
		}
	}

	public DBAdapter(Context context) {
		mDBHelper = new DatabaseHelper(context);
	}

	public void open() {
		// Creates the database file and table the first time it runs. Until then mDb is null, and
		// insert and query fail.
		mDb = mDBHelper.getWritableDatabase();
	}

	public void close() {
		mDBHelper.close();
	}

	public void addCallInfoToDB(CallInformation info) {
		ContentValues values = new ContentValues();
		values.put(KEY_NAME, info.getName());
		values.put(KEY_PHONENO, info.getPhoneNo());
		values.put(KEY_TIME, info.getTime());
		values.put(KEY_DURATION, info.getDuration());
		values.put(KEY_CALLACCEPTTIME, info.getCallaccepttime());
		values.put(KEY_STATE, info.getState());
		// _id comes from AUTOINCREMENT, so adding the same call twice stores two rows.
		mDb.insert(TABLE_CALLLOG, null, values);
	}

	/**
	 * state 0 gives all the calls, else only the calls of that state; newest first
	 */
	public ArrayList<CallInformation> getCallInfo(int state) {
		ArrayList<CallInformation> list = new ArrayList<CallInformation>();
		String selection = null;
		String[] args = null;
		// For example, state 3 builds the selection state=? with argument "3", which matches only
		// rows saved with state 3. State 0 leaves both null, so no row is filtered out.
		if (state != 0) {
			selection = KEY_STATE + "=?";
			args = new String[] { String.valueOf(state) };
		}
		Cursor cursor = mDb.query(TABLE_CALLLOG, new String[] { KEY_NAME, KEY_PHONENO,
				KEY_TIME, KEY_DURATION, KEY_CALLACCEPTTIME, KEY_STATE },
				selection, args, null, null, KEY_TIME + " DESC");
		while (cursor.moveToNext()) {
			CallInformation info = new CallInformation();
			// These column indexes follow the projection order above, so the two lists must change
			// together.
			info.setName(cursor.getString(0));
			info.setPhoneNo(cursor.getString(1));
			info.setTime(cursor.getLong(2));
			info.setDuration(cursor.getLong(3));
			info.setCallaccepttime(cursor.getLong(4));
			info.setState(cursor.getInt(5));
			list.add(info);
		}
		cursor.close();
		return list;
	}
}
