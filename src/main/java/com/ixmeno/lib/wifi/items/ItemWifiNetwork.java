package com.ixmeno.lib.wifi.items;

import android.os.Bundle;

import com.ixmeno.lib.items.Item;
import com.ixmeno.lib.service.ServiceConstants.ENetworkState;

import java.util.List;

/**
 * A visible Wi-Fi network as a row of the networks list. It keeps its own copy of the network,
 * so status and level changes of the row do not touch the service's cache.
 */
public class ItemWifiNetwork extends Item
{
	/** the key of the item type inside getState(), read by ItemFactoryWifi */
	public static final String KEY_ITEM_TYPE = "item_type";

	public String sName;
	public List<String> aBSSID;

	private final Network oNetwork;

	public ItemWifiNetwork(Network oNetwork)
	{
		this.oNetwork = new Network(oNetwork.getState());
		sName = oNetwork.getSSID();
		aBSSID = this.oNetwork.getBSSIDs();
	}

	public ItemWifiNetwork(Bundle oState)
	{
		this(new Network(oState));
	}

	@Override
	public int getType()
	{
		return TYPE_NETWORK;
	}

	@Override
	public String getKey()
	{
		return oNetwork.getKey();
	}

	@Override
	public Bundle getState()
	{
		Bundle oState = oNetwork.getState();
		oState.putInt(KEY_ITEM_TYPE, TYPE_NETWORK);
		return oState;
	}

	public String getName()
	{
		return sName;
	}

	public int getSysLevel()
	{
		return oNetwork.getLevel();
	}

	public void setSysLevel(int nLevel)
	{
		oNetwork.setLevel(nLevel);
	}

	public ENetworkState getStatus()
	{
		return oNetwork.getStatus();
	}

	public void setStatus(ENetworkState eStatus)
	{
		oNetwork.setStatus(eStatus);
	}

	public boolean containsBSSID(String sBSSID)
	{
		return oNetwork.containsBSSID(sBSSID);
	}

	public boolean isOpen()
	{
		return oNetwork.isOpen();
	}

	/**
	 * Carrier hotspots (802.1X): joined with the account of the carrier, not a shared key.
	 */
	public boolean isCommercial()
	{
		return oNetwork.getType() == Network.TYPE_EAP;
	}

	/**
	 * A password is already known (given and confirmed), so connecting needs no dialog.
	 */
	public boolean isPasswordPresent()
	{
		return oNetwork.hasPassword();
	}
}
