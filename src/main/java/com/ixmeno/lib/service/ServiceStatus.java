package com.ixmeno.lib.service;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * State of the device's connectivity
 */
public class ServiceStatus
{
	/**
	 * @return true if the device has a connected network (Wi-Fi or mobile)
	 */
	@SuppressWarnings("deprecation")
	public static boolean isConnected(Context oContext)
	{
		ConnectivityManager oManager = (ConnectivityManager) oContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (oManager == null)
			return false;
		NetworkInfo oInfo = oManager.getActiveNetworkInfo();
		return oInfo != null && oInfo.isConnected();
	}
}
