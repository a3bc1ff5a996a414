// Stand-in for the Ixmeno ads library's connectivity check: hands on to the app's own
// ServiceStatus.isConnected, so there is one implementation.
package com.ixmeno.lib.adv.common;

import android.content.Context;

import com.ixmeno.lib.service.ServiceStatus;

public class ConnectivityUnit
{
	public static boolean hasConnected(Context context)
	{
		return ServiceStatus.isConnected(context);
	}
}
