/*
 * Stores the user's own reviews of networks in a local SQLite table and sends them to the server.
 * Each database method reopens the helper, runs its statement and closes it again, so no
 * connection stays open between calls. A review is saved with sent = 0 and read back while still
 * unsent. It is posted with sendMyReview, and only after a successful post does updateMyReview
 * mark it sent, matching its time so that a newer save is not marked.
 */
package com.ixmeno.lib.wifi.utils;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ixmeno.lib.exchange.common.ConnectionUnit;
import com.ixmeno.lib.exchange.common.Log;
import com.ixmeno.lib.exchange.common.PacketsCommon;
import com.ixmeno.lib.exchange.common.Responce;
import com.ixmeno.lib.exchange.common.SERVERS;
import com.ixmeno.lib.utils.SDSQLiteOpenHelper;
import com.ixmeno.lib.utils.SimpleDataCommon;
import com.ixmeno.lib.wifi.items.Network;
import com.ixmeno.lib.wifi.items.Review;

import java.io.IOException;

import org.json.JSONObject;

/**
 * My reviews of networks: kept in a local table until the server exchange sends them.
 */
public class ReviewManager
{
	private static final String DATABASE_NAME = "ixmeno_wifi_my_reviews.db";
	private static final int DATABASE_VERSION = 1;
	private static final String DATABASE_TABLE_COMMON = "table_reviews";

	/**
	 * One row per key, so a new review under the same key replaces the old one.
	 */
	public static final String KEY_ID = "review_key";

	private myDbHelper dbHelper;

	public ReviewManager(Context oContext)
	{
		dbHelper = new myDbHelper(oContext.getApplicationContext(), DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * Stores my review; it replaces an earlier one of the same key and waits to be sent.
	 */
	public boolean saveMyReview(Review oReview)
	{
		boolean bResult = false;
		SQLiteDatabase db = openDB();
		if (db != null)
		{
			try
			{
				// REPLACE removes the key's old row and inserts a new one with sent = 0, so even a
				// review already sent becomes pending again.
				db.execSQL("INSERT OR REPLACE INTO " + DATABASE_TABLE_COMMON +
						   " (" + KEY_ID + ", name, review, ts, sent) VALUES (?, ?, ?, ?, 0)",
						   new Object[] { oReview.sKey, oReview.sName, oReview.sText, oReview.nTime });
				bResult = true;
			}
			catch (Exception e)
			{
				Log.e("Database Exception: " + e.getMessage());
			}
			// Closed after each call, whether or not the insert succeeded.
			dbHelper.close();
		}
		return bResult;
	}

	/**
	 * My review of the network that is still waiting to be sent, or null.
	 */
	public Review getMyReview(Network oNetwork)
	{
		Review oReview = null;
		SQLiteDatabase db = openDB();
		if (db != null)
		{
			try
			{
				Cursor oCursor = db.query(DATABASE_TABLE_COMMON, new String[] {KEY_ID, "name", "review", "ts"},
						KEY_ID + " = ? AND sent = 0", new String[] {oNetwork.getKey()}, null, null, null);
				if (oCursor.moveToFirst())
				{
					// No column is read for the third constructor argument, so it stays null.
					oReview = new Review(oCursor.getString(0), oCursor.getString(1), null, oCursor.getString(2), oCursor.getLong(3));
				}
				oCursor.close();
			}
			catch (Exception e)
			{
				Log.e("Database Exception: " + e.getMessage());
			}
			dbHelper.close();
		}
		return oReview;
	}

	/**
	 * Posts my review to the server. Throws when the server does not take it, so the caller
	 * does not mark it sent.
	 */
	public void sendMyReview(Context oContext, Review oReview) throws Exception
	{
		JSONObject oPacket = oReview.getJson();
		// Type and uid are added to the review's own JSON before it is posted to the Wi-Fi server.
		oPacket.put(PacketsCommon.TAG_TYPE, "review");
		oPacket.put(PacketsCommon.TAG_UID, SimpleDataCommon.getInstance(oContext).getUid());
		Responce oResponce = ConnectionUnit.sendPacket(SERVERS.SRV_WIFI, oPacket);
		// A missing response or a code that is not OK throws, which leaves the row unsent.
		if (oResponce == null || !oResponce.isResponceCodeOk())
		{
			throw new IOException("review not accepted: " + oReview.sKey);
		}
		Log.d("review sent: " + oReview.sKey);
	}

	/**
	 * Marks my review sent. A newer text saved since it was read stays unsent.
	 */
	public void updateMyReview(Review oReview)
	{
		SQLiteDatabase db = openDB();
		if (db != null)
		{
			try
			{
				// Matches ts as well as key: if a newer text was saved after the review was read,
				// its ts differs, no row matches and it stays pending.
				db.execSQL("UPDATE " + DATABASE_TABLE_COMMON + " SET sent = 1 WHERE " + KEY_ID + " = ? AND ts = ?",
						   new Object[] { oReview.sKey, oReview.nTime });
			}
			catch (Exception e)
			{
				Log.e("Database Exception: " + e.getMessage());
			}
			dbHelper.close();
		}
	}

	private SQLiteDatabase openDB()
	{
		// reopen comes before getDB because every public method closes the helper when done; getDB
		// can still return null, which callers check.
		dbHelper.reopen();
		return dbHelper.getDB();
	}

	private static class myDbHelper extends SDSQLiteOpenHelper
	{
		private static final String CREATE_TABLE_COMMON =
									  "create table " + DATABASE_TABLE_COMMON + " ("
									+ KEY_ID + " text primary key, "
									+ "name text, "
									+ "review text, "
									+ "ts int8, "
									+ "sent int);";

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
			// A version change drops any unsent reviews along with the table.
			_db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_COMMON);
			onCreate(_db);
		}
	}
}
