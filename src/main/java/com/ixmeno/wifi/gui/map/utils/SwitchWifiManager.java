package com.ixmeno.wifi.gui.map.utils;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.ixmeno.lib.wifi.service.WifiStateManager;

/**
 * The control panel's Wi-Fi switch: reads and toggles the Wi-Fi state.
 */
public class SwitchWifiManager
{
	public boolean isWifiOn(Context oContext)
	{
		WifiManager oWifiManager = (WifiManager) oContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		return oWifiManager != null && oWifiManager.isWifiEnabled();
	}

	/**
	 * Turns Wi-Fi off when it is on and on when it is off.
	 */
	public void toggleWifiState(Context oContext)
	{
		WifiStateManager.toogleWifiEnabled(oContext.getApplicationContext());
	}
}
