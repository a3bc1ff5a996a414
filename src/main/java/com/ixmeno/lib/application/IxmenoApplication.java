package com.ixmeno.lib.application;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import com.ixmeno.lib.exchange.common.Files;
import com.ixmeno.lib.exchange.common.Log;
import com.ixmeno.lib.utils.SettingsCommon;

import org.mapsforge.map.android.graphics.AndroidGraphicFactory;

/**
 * The application: holds the app context and fills the settings that need one.
 */
public class IxmenoApplication extends Application
{
	private static final String MAP_FILE_NAME = "seoul.map";

	private static Context oContext;

	public static Context getContext()
	{
		return oContext;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		oContext = getApplicationContext();
		AndroidGraphicFactory.createInstance(this);

		SettingsCommon.sMapFileName = Files.getExternalPath(this) + "/maps/" + MAP_FILE_NAME;
		// The purchase screen stores the purchase payload here once the no-ads purchase is made
		SettingsCommon.bNoAdvPurchased = !TextUtils.isEmpty(getSharedPreferences("kstr", MODE_PRIVATE).getString("valer", null));
		Log.d("map file " + SettingsCommon.sMapFileName + ", no ads " + SettingsCommon.bNoAdvPurchased);
	}
}
