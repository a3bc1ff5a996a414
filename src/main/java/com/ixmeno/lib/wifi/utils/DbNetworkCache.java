/*
 * Persists known networks as serialized text in one SQLite table keyed by network key, with an own
 * flag and the time of the last save. A process-wide instance opened on the application context
 * serves all callers, and its synchronized methods run one at a time. writeNetworks stamps every
 * row of a call with one shared time. Both reads return the newest matching row through readOne.
 * clearOldData removes networks not saved within MAX_AGE unless they are flagged as own.
 */
package com.ixmeno.lib.wifi.utils;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.ixmeno.lib.exchange.common.Dates;
import com.ixmeno.lib.exchange.common.Log;
import com.ixmeno.lib.utils.SDSQLiteOpenHelper;
import com.ixmeno.lib.wifi.items.Network;

import java.util.Collection;

/**
 * The networks the app knows (NetworkCache keeps them in memory and saves them here)
 */
public class DbNetworkCache
{
	private static final String DATABASE_NAME = "ixmeno_wifi_networks_cache.db";
	private static final int DATABASE_VERSION = 1;
	private static final String DATABASE_TABLE_COMMON = "table_networks";

	public static final String KEY_ID = "network_key";

	/**
	 * A network not saved for this long (ms) is old, unless it is the user's own
	 */
	public static final long MAX_AGE = 30L * 24 * 60 * 60 * 1000;

	private myDbHelper dbHelper;

	private static DbNetworkCache oAdapter = null;

	public static synchronized DbNetworkCache getInstance(Context oContext)
	{
		if (oAdapter == null)
		{
			oAdapter = (new DbNetworkCache(oContext.getApplicationContext())).open();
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

	public DbNetworkCache(Context oContext)
	{
		dbHelper = new myDbHelper(oContext, DATABASE_NAME, null, DATABASE_VERSION);
	}

	public DbNetworkCache open() throws SQLiteException
	{
		dbHelper.reopen();
		return this;
	}

	public void close()
	{
		dbHelper.close();
	}

	/**
	 * Saves the networks; each one's time becomes now
	 */
	public synchronized void writeNetworks(Collection<Network> aNetworks)
	{
		SQLiteDatabase db = dbHelper.getDB();
		if (db == null)
			return;
		long nNow = Dates.getTimeNow();
		// All rows go in one transaction: an exception skips setTransactionSuccessful, so
		// endTransaction rolls back every row of this call, not just the failing one.
		db.beginTransaction();
		try
		{
			for (Network oNetwork : aNetworks)
			{
				// INSERT OR REPLACE on the key overwrites a network saved before and refreshes its
				// ts; own is stored as 1 or 0 for the delete filter.
				db.execSQL("INSERT OR REPLACE INTO " + DATABASE_TABLE_COMMON +
						" (" + KEY_ID + ", own, network, ts) VALUES (?, ?, ?, ?)",
						new Object[] { oNetwork.getKey(), oNetwork.isOwn() ? 1 : 0, oNetwork.serializeToDB(), nNow });
			}
			db.setTransactionSuccessful();
		}
		catch (Exception e)
		{
			Log.e("Database Exception: " + e.getMessage());
		}
		finally
		{
			db.endTransaction();
		}
	}

	/**
	 * @param sKey network key "SSID:BSSID"
	 * @return the saved network or null
	 */
	public synchronized Network readNetwork(String sKey)
	{
		// The key is the primary key, so at most one row matches.
		return readOne(KEY_ID + " = ?", sKey);
	}

	/**
	 * @param sPattern a LIKE pattern of network keys, e.g. "SSID%"
	 * @return the most recently saved network whose key matches, or null
	 */
	public synchronized Network readBestNetworkLike(String sPattern)
	{
		// Several keys can match, for example one SSID with different BSSIDs; the ts DESC order
		// and the limit of 1 in readOne pick the one saved last.
		return readOne(KEY_ID + " LIKE ?", sPattern);
	}

	/**
	 * Deletes the networks not saved for MAX_AGE, except the user's own
	 */
	public synchronized void clearOldData()
	{
		SQLiteDatabase db = dbHelper.getDB();
		if (db == null)
			return;
		try
		{
			// The own = 0 condition keeps the user's own networks however old they are.
			int nDeleted = db.delete(DATABASE_TABLE_COMMON, "ts < ? AND own = 0",
					new String[] { String.valueOf(Dates.getTimeNow() - MAX_AGE) });
			Log.d("network cache cleaned: " + nDeleted);
		}
		catch (Exception e)
		{
			Log.e("Database Exception: " + e.getMessage());
		}
	}

	private Network readOne(String sWhere, String sArg)
	{
		// Null covers no matching row as well as a failed query or parse; callers cannot tell
		// these apart.
		Network oRes = null;
		SQLiteDatabase db = dbHelper.getDB();
		if (db == null)
			return null;
		try
		{
			// Only the network column is read, newest ts first, limited to one row.
			Cursor oCursor = db.query(DATABASE_TABLE_COMMON, new String[] { "network" }, sWhere,
					new String[] { sArg }, null, null, "ts DESC", "1");
			if (oCursor.moveToFirst())
			{
				oRes = Network.fromDB(oCursor.getString(0));
			}
			oCursor.close();
		}
		catch (Exception e)
		{
			Log.e("Database Exception: " + e.getMessage());
		}
		return oRes;
	}

	private static class myDbHelper extends SDSQLiteOpenHelper
	{
		private static final String CREATE_TABLE_COMMON =
									  "create table " + DATABASE_TABLE_COMMON + " ("
									+ KEY_ID + " text primary key, "
									+ "own int, "
									+ "network text, "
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
			// A version change drops every saved network, own ones included, and recreates the
			// table empty.
			_db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_COMMON);
			onCreate(_db);
		}
	}
}
