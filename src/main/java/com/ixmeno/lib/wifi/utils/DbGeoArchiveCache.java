/*
 * Gives read access to a Wi-Fi spots database file kept under the app's external path, through one
 * shared instance opened lazily by getInstance. open reads the archive's layer and date from a
 * wifi_ini table; any failure there leaves the layer at 0, so isReady reports false. Query methods
 * return raw cursors over the WIFI_SPOTS table, or null when no database handle is available. The
 * helper creates only a placeholder table, so the wifi_ini and WIFI_SPOTS tables have to already
 * be present in the file.
 */
package com.ixmeno.lib.wifi.utils;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.ixmeno.lib.application.IxmenoApplication;
import com.ixmeno.lib.exchange.common.Files;
import com.ixmeno.lib.exchange.common.Log;
import com.ixmeno.lib.utils.SDSQLiteOpenHelper;

import java.io.File;
import java.util.HashSet;

public class DbGeoArchiveCache
{
	private static final String DATABASE_NAME = "wifi_spots.db";
	private static final int DATABASE_VERSION = 4;
	private static final String DATABASE_TABLE_COMMON = "WIFI_SPOTS";

	public static final String KEY_ID = "square";

	private myDbGeoArcHelper dbHelper;

	private static DbGeoArchiveCache oAdapter = null;

	private Context oContext;
	
	/**
	 * Archive layer read from wifi_ini; 0 means not loaded, and isReady tests it.
	 */
	private int nLevel; //уровень архива
	/**
	 * Creation date in seconds as stored in wifi_ini; getDate scales it to milliseconds.
	 */
	private long nDate; //дата создания архива

	public static DbGeoArchiveCache getInstance()
	{
		if(oAdapter == null)
		{
			oAdapter = new DbGeoArchiveCache(IxmenoApplication.getContext()).open();
		}
		return oAdapter;
	}

	public static void destroy()
	{
		if(oAdapter != null)
		{
			oAdapter.close();
			oAdapter = null;
		}
	}
	
	public DbGeoArchiveCache(Context _context)
	{
		nLevel = 0;
		this.oContext = _context;
		dbHelper = new myDbGeoArcHelper(oContext, DATABASE_NAME, null, DATABASE_VERSION);
	}

	public DbGeoArchiveCache open() throws SQLiteException 
	{
		// Reset before reading so a reopen that finds no LAYER row does not keep an old level.
		nLevel = 0;

		dbHelper.reopen();
		try
		{
			SQLiteDatabase db = dbHelper.getDB();
			String sWhere = "NAME = 'LAYER'";
			Cursor oCursor = db.query("wifi_ini", new String[] {"VALUE"}, sWhere, null, null, null, null);
			if(oCursor.moveToFirst())
			{
				// A non-numeric value throws into the empty catch below, leaving the level at 0
				// and skipping the DATE read.
				nLevel = Integer.parseInt(oCursor.getString(0));
			}
			oCursor.close();
			
			sWhere = "NAME = 'DATE'";
			oCursor = db.query("wifi_ini", new String[] {"VALUE"}, sWhere, null, null, null, null);
			if(oCursor.moveToFirst())
			{
				nDate = Long.parseLong(oCursor.getString(0));
			}
			oCursor.close();
		}
		catch (Exception e) {}
		return this;
	}

	public void close() 
	{
		dbHelper.close();
	}

	public boolean isOnline()
	{
		return dbHelper.getDBStatus() == SDSQLiteOpenHelper.DB_STATUS_OPEN;
	}
	
	/**
	 * признак того, что архив загружен и можно использовать
	 */
	public boolean isReady()
	{
		return (nLevel > 0);
	}
	
	/**
	 * получение уровня архива (в локации приложения)
	 */
	public int getLevel()
	{
		return nLevel;
	}
	
	/**
	 * получение даты создания архива
	 */
	public long getDate()
	{
		// Seconds to milliseconds: a stored 60 is returned as 60000.
		return nDate * 1000L;
	}
	
	/**
	 * Получение числа точек в архиве Wi-Fi
	 */
	public int getSize()
	{
		// Stays -1 when there is no handle or the query fails, which callers can tell apart from
		// an empty archive's 0.
		int iSize = -1;
		SQLiteDatabase db = dbHelper.getDB();
		if (db == null)
		{
			iSize = -1;
		}
		else
		{
			try
			{
				// Counts every row of WIFI_SPOTS, including a row whose square is 'stat' if there
				// is one.
				Cursor oCursor = db.query(DATABASE_TABLE_COMMON, new String[] {KEY_ID}, null, null, null, null, null);
				iSize = oCursor.getCount();
				oCursor.close();
			}
			catch (Exception e) 
			{
				Log.e("Database Exception: " + e.getMessage());
			}
		}
		return iSize;
	}
	
	public Cursor getReadSquaresCursor(HashSet<String> oSquares) throws Exception
	{
		Cursor oCursor = null;
		StringBuilder oWhereB = new StringBuilder();
		oWhereB.append("SQUARE IN (");
		for(String sId : oSquares)
		{
			// Each id is quoted with its single quotes doubled, and every entry is followed by ",
			// ".
			oWhereB.append("'").append(sId.replace("'", "''")).append("', ");
		}
		oWhereB.append(")");
		
		// Removes the comma after the last entry: {"a", "b"} becomes "SQUARE IN ('a', 'b')".
		String sWhere = oWhereB.toString().replace(", )", ")");
		Log.d("get archive squares: " + sWhere);
		
		SQLiteDatabase db = dbHelper.getDB();
		if (db == null)
		{
			oCursor = null;
			Log.d("DB is null");
		}
		else
		{
			// The caller owns the returned cursor and must close it; null means no database
			// handle.
			oCursor = db.query(DATABASE_TABLE_COMMON, null, sWhere, null, null, null, null);
		}
		return oCursor;
	}

	public Cursor getReadCursor() throws Exception
	{
		Cursor oCursor = null;
		SQLiteDatabase db = dbHelper.getDB();
		if (db == null)
		{
			oCursor = null;
			Log.d("DB is null");
		}
		else
		{
			oCursor = db.query(DATABASE_TABLE_COMMON, null, null, null, null, null, null);
		}
		return oCursor;
	}

	/**
	 * cursor для READ-доступа к базе данных для статистики
	 */
	public Cursor getReadStatisticsCursor() throws Exception
	{
		Cursor oCursor = null;
		
		SQLiteDatabase db = dbHelper.getDB();
		
		String sWhere = "SQUARE = 'stat'"; 
		if (db == null)
		{
			oCursor = null;
			Log.d("DB is null");
		}
		else
		{
			// Only the SPOTS column of the row keyed 'stat' is fetched.
			oCursor = db.query(DATABASE_TABLE_COMMON, new String[] {"SPOTS"}, sWhere, null, null, null, null);
		}
		return oCursor;
	}
	
	public void deleteDB()
	{
		SQLiteDatabase db = dbHelper.getDB();
		File filePath = new File(Files.getExternalPath(oContext) + "/databases/" + DATABASE_NAME);
		if (db != null) 
		{
			// The file is deleted only while a handle is available, and the path matches the one
			// getPath returns.
			SQLiteDatabase.deleteDatabase(filePath);
		}
	}
	
	/**
	 * Пути к файлу БД
	 */
	public static String getPath(Context context)
	{
		return Files.getExternalPath(context) + "/databases/" + DATABASE_NAME;
	}
	
	/**
	 * название файла БД
	 */
	public static String getDbName()
	{
		return DATABASE_NAME;
	}

	private static class myDbGeoArcHelper extends SDSQLiteOpenHelper 
	{
		/**
		 * Only a placeholder table named dummy is created; the tables the queries read come with
		 * the database file itself.
		 */
		private static final String CREATE_TABLE_COMMON =
							  	  	  "create table dummy ("
				  	  			  + "square text primary key, "
				  	  			  + "spots text "
				  	  			  + ");";

		private static int nStoreMode = Context.MODE_WORLD_READABLE;

		public myDbGeoArcHelper(Context context, String name,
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
			upgrade(_db);
		}

		public void upgrade(SQLiteDatabase _db)
		{
			// Dropping and recreating touches only the placeholder table, not WIFI_SPOTS or
			// wifi_ini.
			_db.execSQL("DROP TABLE IF EXISTS dummy");
			onCreate(_db);
		}
	}
}
