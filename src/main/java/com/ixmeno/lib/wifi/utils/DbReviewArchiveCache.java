package com.ixmeno.lib.wifi.utils;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.ixmeno.lib.exchange.common.Files;
import com.ixmeno.lib.exchange.common.Log;
import com.ixmeno.lib.utils.SDSQLiteOpenHelper;
import com.ixmeno.lib.wifi.items.Review;

import java.util.ArrayList;

/**
 * Read access to the reviews archive database (table REVIEWS keyed by point key), held as a
 * singleton built on the application context. It parallels DbGeoArchiveCache.
 */
public class DbReviewArchiveCache
{
	private static final String DATABASE_NAME = "wifi_reviews.db";
	private static final int DATABASE_VERSION = 1;
	private static final String DATABASE_TABLE_COMMON = "REVIEWS";

	public static final String KEY_ID = "KEY";

	private myDbReviewArcHelper dbHelper;

	private static DbReviewArchiveCache oAdapter = null;

	private Context oContext;

	public static synchronized DbReviewArchiveCache getInstance(Context context)
	{
		// A new application context (a new process, or a test) gets a new instance.
		Context oAppContext = context.getApplicationContext();
		if(oAdapter == null || oAdapter.oContext != oAppContext)
		{
			if(oAdapter != null)
			{
				oAdapter.close();
			}
			oAdapter = new DbReviewArchiveCache(oAppContext).open();
		}
		return oAdapter;
	}

	public DbReviewArchiveCache(Context _context)
	{
		this.oContext = _context;
		dbHelper = new myDbReviewArcHelper(oContext, DATABASE_NAME, null, DATABASE_VERSION);
	}

	public DbReviewArchiveCache open() throws SQLiteException
	{
		dbHelper.reopen();
		return this;
	}

	public void close()
	{
		dbHelper.close();
	}

	/**
	 * Reviews of a point, newest first. Empty when there are none or the archive cannot be read.
	 */
	public ArrayList<Review> getReviews(String sPointKey)
	{
		ArrayList<Review> aReviews = new ArrayList<Review>();
		SQLiteDatabase db = dbHelper.getDB();
		if (db == null)
		{
			Log.d("DB is null");
			return aReviews;
		}
		try
		{
			Cursor oCursor = db.query(DATABASE_TABLE_COMMON, new String[] {"AUTHOR", "REVIEW", "DATE"},
					KEY_ID + " = ?", new String[] {sPointKey}, null, null, "DATE DESC");
			while (oCursor.moveToNext())
			{
				// DATE is stored in seconds
				aReviews.add(new Review(sPointKey, null, oCursor.getString(0), oCursor.getString(1),
						oCursor.getLong(2) * 1000L));
			}
			oCursor.close();
		}
		catch (Exception e)
		{
			Log.e("Database Exception: " + e.getMessage());
		}
		return aReviews;
	}

	/**
	 * Путь к файлу БД
	 */
	public static String getPath(Context context)
	{
		return Files.getExternalPath(context) + "/databases/" + DATABASE_NAME;
	}

	private static class myDbReviewArcHelper extends SDSQLiteOpenHelper
	{
		/**
		 * The helper only creates a placeholder table. REVIEWS must already exist in the file.
		 */
		private static final String CREATE_TABLE_COMMON =
									  "create table if not exists dummy ("
								  + "key text primary key, "
								  + "review text "
								  + ");";

		@SuppressWarnings("deprecation")
		private static int nStoreMode = Context.MODE_WORLD_READABLE;

		public myDbReviewArcHelper(Context context, String name,
				SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version,
					nStoreMode, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase _db)
		{
			_db.execSQL(CREATE_TABLE_COMMON);
		}

		@Override
		public void onUpgrade(SQLiteDatabase _db, int _oldVersion, int _newVersion)
		{
			// Only the placeholder table is dropped; the archive tables stay.
			_db.execSQL("DROP TABLE IF EXISTS dummy");
			onCreate(_db);
		}
	}
}
