package com.ixmeno.lib.wifi.items;

import android.os.Bundle;

import com.ixmeno.lib.items.Item;

/**
 * Rebuilds a list item from its getState() Bundle: a Wi-Fi network or a hotspot point.
 */
public class ItemFactoryWifi
{
	/**
	 * @return the item, or null for a null Bundle
	 */
	public static Item create(Bundle oState)
	{
		if (oState == null)
			return null;
		if (oState.getInt(ItemWifiNetwork.KEY_ITEM_TYPE, 0) == Item.TYPE_NETWORK)
			return new ItemWifiNetwork(oState);
		return new Point(oState);
	}
}
