/*
 * Keeps four job times in milliseconds, one key each, in the app's private preferences file, so
 * periodic work can tell how long ago each job last ran. Setters write with apply. Getters return
 * 0 for a key that was never written, which reads as a job that has never run.
 */
package com.ixmeno.lib.wifi.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Times (ms) of the service's last periodic jobs, kept in SharedPreferences (read by WifiSheduler)
 */
public class SimpleDataWifi
{
	private static final String PREFS_NAME = "ixmeno_wifi";
	private static final String KEY_SERVER_EXCHANGE = "last_server_exchange";
	private static final String KEY_CLEAN_NETWORK_DB = "last_clean_network_db";
	private static final String KEY_CLEAN_MAP_DB = "last_clean_map_db";
	private static final String KEY_CLEAN_CONFIG = "last_clean_config";

	private final SharedPreferences oPrefs;

	/**
	 * A light wrapper over the app's preferences file (the framework keeps one per name)
	 */
	public static SimpleDataWifi getInstance(Context oContext)
	{
		// Each call builds a new wrapper. The application context is passed so the preferences
		// lookup does not depend on a short-lived activity.
		return new SimpleDataWifi(oContext.getApplicationContext());
	}

	private SimpleDataWifi(Context oContext)
	{
		oPrefs = oContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public void setLastServerExchange(long nTime)
	{
		// apply writes to disk in the background. A get right after it returns the new value from
		// memory, even if the file does not hold it yet.
		oPrefs.edit().putLong(KEY_SERVER_EXCHANGE, nTime).apply();
	}

	public long getLastServerExchange()
	{
		return oPrefs.getLong(KEY_SERVER_EXCHANGE, 0);
	}

	public void setLastCleanNetworkDb(long nTime)
	{
		oPrefs.edit().putLong(KEY_CLEAN_NETWORK_DB, nTime).apply();
	}

	public long getLastCleanNetworkDb()
	{
		return oPrefs.getLong(KEY_CLEAN_NETWORK_DB, 0);
	}

	public void setLastCleanMapDb(long nTime)
	{
		oPrefs.edit().putLong(KEY_CLEAN_MAP_DB, nTime).apply();
	}

	public long getLastCleanMapDb()
	{
		return oPrefs.getLong(KEY_CLEAN_MAP_DB, 0);
	}

	public void setLastCleanConfig(long nTime)
	{
		oPrefs.edit().putLong(KEY_CLEAN_CONFIG, nTime).apply();
	}

	public long getLastCleanConfig()
	{
		return oPrefs.getLong(KEY_CLEAN_CONFIG, 0);
	}
}
