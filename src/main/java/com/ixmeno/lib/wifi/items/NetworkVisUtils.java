/*
 * Maps network and hotspot state to drawable, string and colour resources for list rows and menus.
 * A network's RSSI is bucketed into 0..3 bars, which index its open or lock icon set; a point's
 * icon, background and text depend only on whether it is a PT_PAYED bulk.
 */
package com.ixmeno.lib.wifi.items;

import android.content.res.Resources;
import android.graphics.Color;

import com.ixmeno.lib.service.ServiceConstants.ENetworkState;
import com.ixmeno.wifi_new.R;

/**
 * Icons, descriptions and colours of the networks list rows and menus.
 */
public class NetworkVisUtils
{
	/**
	 * Indexed by getSignalBars, so each set needs four icons, weakest signal first.
	 */
	private static final int[] OPEN_ICONS = { R.drawable.ic_net_open_0, R.drawable.ic_net_open_1,
			R.drawable.ic_net_open_2, R.drawable.ic_net_open_3 };
	private static final int[] LOCK_ICONS = { R.drawable.ic_net_lock_0, R.drawable.ic_net_lock_1,
			R.drawable.ic_net_lock_2, R.drawable.ic_net_lock_3 };

	/**
	 * Defaults in use until initColors reads the resource colours.
	 */
	private static int nColorConnected = Color.rgb(0x2E, 0x7D, 0x32);
	private static int nColorNotConnected = Color.GRAY;

	/**
	 * Reads the status colours from the resources.
	 */
	@SuppressWarnings("deprecation")
	public static void initColors(Resources oRes)
	{
		nColorConnected = oRes.getColor(R.color.net_status_connected);
		nColorNotConnected = oRes.getColor(R.color.net_status_not_connected);
	}

	/**
	 * Signal bars 0..3 from the RSSI in dBm.
	 */
	private static int getSignalBars(int nRssi)
	{
		// Example: -60 dBm fails the -55 test but passes -67, giving 2 bars; anything below -80
		// gives 0.
		if (nRssi >= -55)
			return 3;
		if (nRssi >= -67)
			return 2;
		if (nRssi >= -80)
			return 1;
		return 0;
	}

	public static int getSignalDrawableRes(ItemWifiNetwork oItem)
	{
		int nBars = getSignalBars(oItem.getSysLevel());
		return oItem.isOpen() ? OPEN_ICONS[nBars] : LOCK_ICONS[nBars];
	}

	public static int getSignalDrawableRes(Point oPoint)
	{
		return isPaid(oPoint) ? R.drawable.ic_point_paid : R.drawable.ic_point_free;
	}

	public static int getSignalBackDrawableRes(Point oPoint)
	{
		return isPaid(oPoint) ? R.drawable.bg_point_paid : R.drawable.bg_point_free;
	}

	public static int getDescriptionRes(ItemWifiNetwork oItem)
	{
		// The order sets priority: a connected open network reads as connected, and a saved
		// password shows only for a secured, non-commercial one.
		if (oItem.getStatus() == ENetworkState.NS_CONNECTED)
			return R.string.net_desc_connected;
		if (oItem.isOpen())
			return R.string.net_desc_open;
		if (oItem.isCommercial())
			return R.string.net_desc_carrier;
		if (oItem.isPasswordPresent())
			return R.string.net_desc_saved;
		return R.string.net_desc_secured;
	}

	public static int getDescriptionRes(Point oPoint)
	{
		return isPaid(oPoint) ? R.string.point_desc_paid : R.string.point_desc_free;
	}

	public static int getStatusColor(ENetworkState eState)
	{
		// Every state other than connected shares one colour.
		return eState == ENetworkState.NS_CONNECTED ? nColorConnected : nColorNotConnected;
	}

	private static boolean isPaid(Point oPoint)
	{
		return oPoint.eType == Point.EPointType.PT_PAYED;
	}
}
