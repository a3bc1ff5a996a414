/*
 * Keeps a local SQLite table of networks, keyed by a network key string, with each row holding the
 * serialized network and the time it was written. A single shared instance is opened lazily by
 * getInstance and closed by destroy, and every operation first asks the helper for a database
 * handle and does nothing if there is none. Keys are treated as an SSID followed by ":" and an
 * 18-character BSSID suffix: contains matches on the SSID part with a LIKE pattern, and
 * forgetAllNetworks splits at the first colon to remove matching saved configurations from the
 * system Wi-Fi manager as well as their rows here. Errors are logged or printed, not thrown.
 */
package com.ixmeno.lib.wifi.utils;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import com.ixmeno.lib.exchange.common.Log;
import com.ixmeno.lib.exchange.common.Dates;
import com.ixmeno.lib.utils.SDSQLiteOpenHelper;
import com.ixmeno.lib.wifi.items.Network;

import java.util.List;

/**
 * Сохранение сетей в хранилище системы 
*/
public class DBNetworksInSystem
{
	private static final String DATABASE_NAME = "ixmeno_wifi_networks_in_system.db";
	private static final int DATABASE_VERSION = 1;
	private static final String DATABASE_TABLE_COMMON = "table_nets";

	public static final String KEY_ID = "network_key";

	/**
	 * Not read anywhere in this class.
	 */
	public static final int MAX_SIZE = 1000;

	private myDbHelper dbHelper;

	private static DBNetworksInSystem oAdapter = null;

	/**
	 * Context of the first caller of getInstance, kept for the instance's lifetime and used for
	 * the Wi-Fi system service.
	 */
	private Context oContext;

	/**
	 * Гарантированное открытие БД
	 */
	public static DBNetworksInSystem getInstance(Context oContext)
	{
		if(oAdapter == null)
		{
			// open() returns the same object, so the cached instance is already reopened when
			// first handed out.
			oAdapter = (new DBNetworksInSystem(oContext)).open();
		}
		return oAdapter;
	}

	/**
	 * закрытие и дестрой.
	 */
	public static void destroy()
	{
		if(oAdapter != null)
		{
			oAdapter.close();
			// Clearing the field lets the next getInstance build and open a fresh instance.
			oAdapter = null;
		}
	}

	public DBNetworksInSystem(Context context)
	{
		this.oContext = context;
		dbHelper = new myDbHelper(oContext, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * ОТкрытие БД при чтении / записи + проверка статуса
	 */
	public DBNetworksInSystem open() throws SQLiteException 
	{
		dbHelper.reopen();
		return this;
	}

	/**
	 * закрытие БД
	 */
	public void close() 
	{
		dbHelper.close();
	}
	
	public boolean addNetwork(Network oNetwork)
	{
		boolean bResult = false;
		SQLiteDatabase db = dbHelper.getDB();
		if (db != null) 
		{
			try
			{
				String sNetworkKey = oNetwork.getKey();
				
				// INSERT OR REPLACE overwrites an existing row with the same key and refreshes its
				// timestamp instead of failing on the primary key.
				db.execSQL("INSERT OR REPLACE INTO " + DATABASE_TABLE_COMMON + 
				           " (" + KEY_ID + ", network, ts)" + 
						   " VALUES (?, ?, ?)",
						   new Object[] { sNetworkKey, oNetwork.serializeToDB(), Dates.getTimeNow() });
				// Reached only if the insert did not throw; a missing handle or any exception
				// leaves the result false.
				bResult = true;
			}
			catch (Exception e) 
			{
				Log.e("Database Exception: " + e.getMessage());
			}
		}
		return bResult;
	}
	
	/**
	 * @param oNetwork - сеть, которую удаляем из хранилища
	 */
	public void deleteNetwork(Network oNetwork)
	{
		deleteNetwork(oNetwork.getKey());
	}

	public void deleteNetwork(String sNetworkKey)
	{
		SQLiteDatabase db = dbHelper.getDB();
		if (db != null) 
		{
			try 
			{
				db.execSQL("DELETE FROM " + DATABASE_TABLE_COMMON +
						   " WHERE " + KEY_ID + " = '" + sNetworkKey.replace("'", "''") + "'");

			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	
	public int forgetAllNetworks()
	{
		int iForgotten = 0;
		SQLiteDatabase db = dbHelper.getDB();
		if (db != null) 
		{
			Cursor c = null;
			try
			{
				String selectQuery = "select * from " + DATABASE_TABLE_COMMON;
				c = db.rawQuery(selectQuery, null);
				if(c.moveToFirst())
				{
					while (!c.isAfterLast())
					{
						String sNetworKKey = c.getString(c.getColumnIndexOrThrow(KEY_ID));
						// Keys are split at the first colon: "Home:aa:bb:cc:dd:ee:ff" gives SSID
						// "Home" and BSSID ":aa:bb:cc:dd:ee:ff", colon included. A key with no
						// colon makes indexOf return -1 and substring throws, which the
						// SQLiteException handler below does not catch.
						String sNetBSSID = sNetworKKey.substring(sNetworKKey.indexOf(":"));
						String sNetSSID = sNetworKKey.substring(0, sNetworKKey.indexOf(":"));
						Log.d("DELETE NETWORK " + sNetSSID + "   " + sNetBSSID);

						WifiManager wifi = (WifiManager)oContext.getSystemService(Context.WIFI_SERVICE);
						List<WifiConfiguration> configured = wifi.getConfiguredNetworks();
						if(configured != null)
						{
							for(WifiConfiguration wfconfig: configured)
							{
								// Saved configurations without a BSSID are passed over, even when
								// their SSID matches.
								if(wfconfig != null && wfconfig.SSID != null && wfconfig.BSSID != null)
								{
									// The system keeps SSIDs in double quotes, so they are
									// stripped before comparing with the stored SSID.
									String sSSID = wfconfig.SSID.replaceAll("\"", "");
									if (sNetSSID.equals(sSSID))
									{
										int netId = wfconfig.networkId;
										if(netId != -1)
										{
											wifi.removeNetwork(netId);
											deleteNetwork(sNetworKKey);
											// Counts each removed system configuration, so one
											// stored key can add more than one when several
											// configurations share its SSID.
											++iForgotten;
										}
									}
								}
							}
						}
						c.moveToNext();
					}
				}
			}
			catch(SQLiteException e)
			{
				e.printStackTrace();
			}
			finally
			{
				if (c != null)
					c.close();
			}
		}
		
		
		return iForgotten;
	}
	
	public boolean contains(Network oNetwork)
	{
		return contains(oNetwork.getKey());
	}

	@SuppressWarnings("deprecation")
	private boolean contains(String sNetworkKey)
	{
		boolean bResult = false;
		SQLiteDatabase db = dbHelper.getDB();
		
		if (db == null)
		{
			bResult = false;
		}
		else
		{
			// A key needs at least one character before the 18-character BSSID suffix, so anything
			// shorter than 19 characters is reported as absent.
			if(sNetworkKey.length() < 19)
			{
				bResult = false;
			}
			else
			{
			// the trailing BSSID is replaced by a LIKE pattern, so any access point of the same SSID matches
			String sSearch = TextUtils.substring(sNetworkKey, 0, sNetworkKey.length() - 18);
			// For "Home:aa:bb:cc:dd:ee:ff" the pattern is "Home:__:__:__:__:__:__"; an underscore
			// or percent sign inside the SSID also acts as a wildcard.
			sSearch = sSearch + ":__:__:__:__:__:__";
			sSearch = sSearch.replace("'", "''");
			try
			{
				Cursor oCursor = db.query(DATABASE_TABLE_COMMON, null, "network_key like " + "'" + sSearch + "'", null, null, null, null);
				if(oCursor.getCount() > 0)
				{
					bResult = true;
				}
				oCursor.close();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		}
		return bResult;
	}
	
	private static class myDbHelper extends SDSQLiteOpenHelper 
	{
		/**
		 * The key column is the primary key, which is what lets INSERT OR REPLACE in addNetwork
		 * replace rows.
		 */
		private static final String CREATE_TABLE_COMMON =
							  	  	  "create table " + DATABASE_TABLE_COMMON + " (" 
				  	  				+ KEY_ID + " text primary key, "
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
			// Any version change drops and recreates the table, discarding every stored network.
			upgrade(_db);
		}

		/**
		 * ещё один способ инициализации таблиц
		 * используется, когда нужно, фактически, стереть старые таблицы и создать новые.
		 * @param _db открытая база - объект
		 */
		public void upgrade(SQLiteDatabase _db)
		{
			_db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_COMMON);
			onCreate(_db);
		}
	}

}
