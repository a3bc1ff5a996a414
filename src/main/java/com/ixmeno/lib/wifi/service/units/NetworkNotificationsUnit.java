package com.ixmeno.lib.wifi.service.units;

import android.content.Context;

/**
 * Notifications about networks; the config cleaner only makes sure it exists
 */
public class NetworkNotificationsUnit
{
	private static NetworkNotificationsUnit oInstance = null;

	public static synchronized NetworkNotificationsUnit getInstance(Context oContext)
	{
		if (oInstance == null)
		{
			oInstance = new NetworkNotificationsUnit();
		}
		return oInstance;
	}
}
