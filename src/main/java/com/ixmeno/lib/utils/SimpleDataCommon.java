package com.ixmeno.lib.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Small common values kept in SharedPreferences: the disclaimer flag, the client's uid
 * from the server, the exit flag
 */
public class SimpleDataCommon
{
	private static final String PREFS_NAME = "ixmeno_common";
	private static final String KEY_DISCLAIMER = "disclaimer_agreed";
	private static final String KEY_UID = "uid";
	private static final String KEY_IS_EXIT = "is_exit";

	private final SharedPreferences oPrefs;

	/**
	 * A light wrapper over the app's preferences file (the framework keeps one per name)
	 */
	public static SimpleDataCommon getInstance(Context oContext)
	{
		return new SimpleDataCommon(oContext.getApplicationContext());
	}

	private SimpleDataCommon(Context oContext)
	{
		oPrefs = oContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public boolean getDisclaimerAgreed()
	{
		return oPrefs.getBoolean(KEY_DISCLAIMER, false);
	}

	/**
	 * @param nUid the uid the server gave this client
	 */
	public void setUid(long nUid)
	{
		oPrefs.edit().putLong(KEY_UID, nUid).apply();
	}

	/**
	 * @return the uid the server gave this client, 0 if none yet
	 */
	public long getUid()
	{
		return oPrefs.getLong(KEY_UID, 0);
	}

	/**
	 * @param bIsExit true when the user leaves the app
	 */
	public void setIsExit(boolean bIsExit)
	{
		oPrefs.edit().putBoolean(KEY_IS_EXIT, bIsExit).apply();
	}
}
