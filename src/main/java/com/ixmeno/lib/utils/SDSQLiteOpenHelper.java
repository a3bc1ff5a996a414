package com.ixmeno.lib.utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.ixmeno.lib.exchange.common.Files;
import com.ixmeno.lib.exchange.common.Log;

import java.io.File;

/**
 * SQLiteOpenHelper-like helper that can keep its database on external storage.
 * storeMode Context.MODE_WORLD_READABLE puts the file under Files.getExternalPath()/databases,
 * any other value in the app's own database folder. The mode is only a location choice: it is
 * never passed to the framework.
 */
public abstract class SDSQLiteOpenHelper
{
	public static final int DB_STATUS_OPEN = 0;
	public static final int DB_STATUS_CLOSED = 1;
	public static final int DB_STATUS_ERROR = 2;

	private static final int RETRY_DELAY_MS = 50;

	private final Context oContext;
	private final String sName;
	private final SQLiteDatabase.CursorFactory oFactory;
	private final int nVersion;
	private final int nStoreMode;
	private final int nOpenAttempts;

	private SQLiteDatabase oDB = null;
	private int nStatus = DB_STATUS_CLOSED;

	/**
	 * @param nAttempts how many times to try to open a busy or locked file
	 */
	public SDSQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version,
			int storeMode, int nAttempts)
	{
		oContext = context;
		sName = name;
		oFactory = factory;
		nVersion = version;
		nStoreMode = storeMode;
		nOpenAttempts = Math.max(1, nAttempts);
	}

	public abstract void onCreate(SQLiteDatabase _db);

	public abstract void onUpgrade(SQLiteDatabase _db, int _oldVersion, int _newVersion);

	/**
	 * The database file for this store mode.
	 */
	public File getFile()
	{
		if (nStoreMode == Context.MODE_WORLD_READABLE)
		{
			return new File(Files.getExternalPath(oContext) + "/databases/" + sName);
		}
		return oContext.getDatabasePath(sName);
	}

	/**
	 * Closes the database if open and opens it again (creating it when missing).
	 */
	public synchronized void reopen()
	{
		close();
		File oFile = getFile();
		File oDir = oFile.getParentFile();
		if (oDir != null && !oDir.isDirectory() && !oDir.mkdirs())
		{
			Log.e("cannot create " + oDir);
			nStatus = DB_STATUS_ERROR;
			return;
		}
		for (int i = 0; i < nOpenAttempts; i++)
		{
			SQLiteDatabase db = null;
			try
			{
				db = SQLiteDatabase.openDatabase(oFile.getAbsolutePath(), oFactory,
						SQLiteDatabase.OPEN_READWRITE | SQLiteDatabase.CREATE_IF_NECESSARY);
				checkVersion(db);
				oDB = db;
				nStatus = DB_STATUS_OPEN;
				return;
			}
			catch (SQLiteException e)
			{
				Log.e("open " + sName + " (" + (i + 1) + "/" + nOpenAttempts + "): " + e.getMessage());
				if (db != null)
				{
					db.close();
				}
			}
			if (i + 1 < nOpenAttempts)
			{
				try
				{
					Thread.sleep(RETRY_DELAY_MS);
				}
				catch (InterruptedException e)
				{
					Thread.currentThread().interrupt();
					break;
				}
			}
		}
		nStatus = DB_STATUS_ERROR;
	}

	// Calls onCreate for a new file and onUpgrade for another version, as SQLiteOpenHelper does
	private void checkVersion(SQLiteDatabase db)
	{
		int nOld = db.getVersion();
		if (nOld == nVersion)
		{
			return;
		}
		db.beginTransaction();
		try
		{
			if (nOld == 0)
			{
				onCreate(db);
			}
			else
			{
				onUpgrade(db, nOld, nVersion);
			}
			db.setVersion(nVersion);
			db.setTransactionSuccessful();
		}
		finally
		{
			db.endTransaction();
		}
	}

	/**
	 * The open database, or null when it is closed or could not be opened.
	 */
	public synchronized SQLiteDatabase getDB()
	{
		return oDB;
	}

	public synchronized void close()
	{
		if (oDB != null)
		{
			oDB.close();
			oDB = null;
		}
		nStatus = DB_STATUS_CLOSED;
	}

	/**
	 * DB_STATUS_OPEN (0) when the database is open.
	 */
	public synchronized int getDBStatus()
	{
		return nStatus;
	}
}
