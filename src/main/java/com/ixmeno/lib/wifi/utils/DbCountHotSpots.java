/*
 * Keeps a named counter of found hotspots in its own SQLite table, reached through a process-wide
 * instance opened on the application context. getInstance opens it on first use; destroy closes it
 * and forgets it, so the next getInstance reopens the file. incrementFoundedSpots creates the
 * counter row when it is missing and then adds one.
 */
package com.ixmeno.lib.wifi.utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.ixmeno.lib.exchange.common.Log;
import com.ixmeno.lib.utils.SDSQLiteOpenHelper;

/**
 * Counts the hotspots the app has added to the system configuration
 */
public class DbCountHotSpots
{
	private static final String DATABASE_NAME = "ixmeno_wifi_count_hotspots.db";
	private static final int DATABASE_VERSION = 1;
	private static final String DATABASE_TABLE_COMMON = "table_counters";

	/**
	 * Primary key column: each counter is one row named by this key, with its number in the value
	 * column.
	 */
	public static final String KEY_ID = "name";
	private static final String COUNTER_FOUNDED = "founded_spots";

	private myDbHelper dbHelper;

	private static DbCountHotSpots oAdapter = null;

	public static synchronized DbCountHotSpots getInstance(Context oContext)
	{
		if (oAdapter == null)
		{
			// Built on the application context, so the shared instance does not keep the caller's
			// context.
			oAdapter = (new DbCountHotSpots(oContext.getApplicationContext())).open();
		}
		return oAdapter;
	}

	public static synchronized void destroy()
	{
		if (oAdapter != null)
		{
			// Closing and clearing together lets a later getInstance build a fresh, open instance.
			oAdapter.close();
			oAdapter = null;
		}
	}

	public DbCountHotSpots(Context oContext)
	{
		dbHelper = new myDbHelper(oContext, DATABASE_NAME, null, DATABASE_VERSION);
	}

	public DbCountHotSpots open() throws SQLiteException
	{
		dbHelper.reopen();
		return this;
	}

	public void close()
	{
		dbHelper.close();
	}

	/**
	 * Adds one to the count of hotspots found
	 */
	public synchronized void incrementFoundedSpots()
	{
		SQLiteDatabase db = dbHelper.getDB();
		// The increment is skipped when the helper has no open database.
		if (db == null)
			return;
		try
		{
			// INSERT OR IGNORE creates the row at 0 on first use; later the primary key makes it a
			// no-op, so the UPDATE finds one row. The first call leaves 1, the second 2.
			db.execSQL("INSERT OR IGNORE INTO " + DATABASE_TABLE_COMMON + " (" + KEY_ID + ", value) VALUES (?, 0)",
					new Object[] { COUNTER_FOUNDED });
			db.execSQL("UPDATE " + DATABASE_TABLE_COMMON + " SET value = value + 1 WHERE " + KEY_ID + " = ?",
					new Object[] { COUNTER_FOUNDED });
		}
		catch (Exception e)
		{
			// Failures are only logged; the caller cannot tell whether the count changed.
			Log.e("Database Exception: " + e.getMessage());
		}
	}

	private static class myDbHelper extends SDSQLiteOpenHelper
	{
		private static final String CREATE_TABLE_COMMON =
									  "create table " + DATABASE_TABLE_COMMON + " ("
									+ KEY_ID + " text primary key, "
									+ "value int8);";

		private static int nStoreMode = 2;

		public myDbHelper(Context context, String name,
				SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version,
					nStoreMode, 10);
		}

		@Override
		public void onCreate(SQLiteDatabase _db)
		{
			_db.execSQL(CREATE_TABLE_COMMON);
		}

		@Override
		public void onUpgrade(SQLiteDatabase _db, int _oldVersion, int _newVersion)
		{
			// Any version change drops the table, so the count starts again from zero.
			_db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_COMMON);
			onCreate(_db);
		}
	}
}
