/*
 * Holds hotspot squares fetched online in their own SQLite table, keyed by square id, with the
 * spots text and a save time, behind a process-wide instance on the application context.
 * getInstance opens it on first use; destroy closes it and clears the instance. clearOldData
 * removes squares whose save time lies more than MAX_AGE back.
 */
package com.ixmeno.lib.wifi.utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.ixmeno.lib.exchange.common.Dates;
import com.ixmeno.lib.exchange.common.Log;
import com.ixmeno.lib.utils.SDSQLiteOpenHelper;

/**
 * Hotspot squares fetched online, kept apart from the shipped archive; old rows are cleaned
 */
public class DbGeoOnlineCache
{
	private static final String DATABASE_NAME = "ixmeno_wifi_spots_online.db";
	private static final int DATABASE_VERSION = 1;
	private static final String DATABASE_TABLE_COMMON = "WIFI_SPOTS_ONLINE";

	public static final String KEY_ID = "square";

	/**
	 * A square older than this (ms) is old
	 */
	public static final long MAX_AGE = 7L * 24 * 60 * 60 * 1000;

	private myDbHelper dbHelper;

	private static DbGeoOnlineCache oAdapter = null;

	public static synchronized DbGeoOnlineCache getInstance(Context oContext)
	{
		if (oAdapter == null)
		{
			oAdapter = (new DbGeoOnlineCache(oContext.getApplicationContext())).open();
		}
		return oAdapter;
	}

	public static synchronized void destroy()
	{
		if (oAdapter != null)
		{
			oAdapter.close();
			oAdapter = null;
		}
	}

	public DbGeoOnlineCache(Context oContext)
	{
		dbHelper = new myDbHelper(oContext, DATABASE_NAME, null, DATABASE_VERSION);
	}

	public DbGeoOnlineCache open() throws SQLiteException
	{
		dbHelper.reopen();
		return this;
	}

	public void close()
	{
		dbHelper.close();
	}

	/**
	 * Deletes the squares older than MAX_AGE
	 */
	public synchronized void clearOldData()
	{
		SQLiteDatabase db = dbHelper.getDB();
		if (db == null)
			return;
		try
		{
			// The cutoff is now minus MAX_AGE: with now at 1000000000000 it is 999395200000, and
			// rows with a smaller ts are deleted. A row whose ts is null never matches the
			// comparison and stays.
			int nDeleted = db.delete(DATABASE_TABLE_COMMON, "ts < ?",
					new String[] { String.valueOf(Dates.getTimeNow() - MAX_AGE) });
			Log.d("online spots cleaned: " + nDeleted);
		}
		catch (Exception e)
		{
			// Failures are only logged; the old rows stay until a later call succeeds.
			Log.e("Database Exception: " + e.getMessage());
		}
	}

	private static class myDbHelper extends SDSQLiteOpenHelper
	{
		private static final String CREATE_TABLE_COMMON =
									  "create table " + DATABASE_TABLE_COMMON + " ("
									+ KEY_ID + " text primary key, "
									+ "spots text, "
									+ "ts int8);";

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
			// A version change drops every cached square with the table and recreates it empty.
			_db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_COMMON);
			onCreate(_db);
		}
	}
}
