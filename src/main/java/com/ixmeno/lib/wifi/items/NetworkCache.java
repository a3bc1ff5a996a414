package com.ixmeno.lib.wifi.items;

import android.content.Context;
import android.location.Location;

import com.ixmeno.lib.exchange.common.Log;
import com.ixmeno.lib.service.ServiceConstants.ENetworkState;
import com.ixmeno.lib.wifi.utils.DbNetworkCache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;

/**
 * The networks the app knows, in memory over DbNetworkCache: by key and by SSID, the visible
 * ones of the last scan, where they were seen, and those changed since the last server exchange
 */
public class NetworkCache
{
	private static NetworkCache oInstance = null;

	private final Context oContext;
	private final HashMap<String, Network> aNetworks = new HashMap<String, Network>();		//known networks by key
	private final LinkedHashMap<String, Network> aVisible = new LinkedHashMap<String, Network>();	//the last scan
	private final HashMap<String, Location> aGeos = new HashMap<String, Location>();		//where a network was seen, until sent
	private final HashSet<String> aDirty = new HashSet<String>();							//changed since the last dump
	private Location oTemporaryLocation = null;

	public static synchronized NetworkCache getInstance(Context oContext)
	{
		if (oInstance == null)
		{
			oInstance = new NetworkCache(oContext.getApplicationContext());
		}
		return oInstance;
	}

	private NetworkCache(Context oContext)
	{
		this.oContext = oContext;
	}

	/**
	 * @param sKey network key "SSID:BSSID"
	 * @return the known network (from memory or the database), or null
	 */
	public synchronized Network getNetwork(String sKey)
	{
		if (sKey == null)
			return null;
		Network oNet = aNetworks.get(sKey);
		if (oNet == null)
		{
			oNet = DbNetworkCache.getInstance(oContext).readNetwork(sKey);
			if (oNet != null)
				aNetworks.put(sKey, oNet);
		}
		return oNet;
	}

	/**
	 * @return the known network with this SSID (a visible one first), or null
	 */
	public synchronized Network getNetworkBySSID(String sSSID)
	{
		if (sSSID == null)
			return null;
		for (Network oNet : aVisible.values())
		{
			if (sSSID.equals(oNet.getSSID()))
				return oNet;
		}
		for (Network oNet : aNetworks.values())
		{
			if (sSSID.equals(oNet.getSSID()))
				return oNet;
		}
		Network oNet = DbNetworkCache.getInstance(oContext).readBestNetworkLike(sSSID + ":%");
		if (oNet != null && sSSID.equals(oNet.getSSID()))
		{
			aNetworks.put(oNet.getKey(), oNet);
			return oNet;
		}
		return null;
	}

	/**
	 * No network is connected any more
	 */
	public synchronized void clearConnected()
	{
		for (Network oNet : aNetworks.values())
		{
			if (oNet.getStatus() == ENetworkState.NS_CONNECTED)
			{
				oNet.setStatus(ENetworkState.NS_NOT_CONNECTED);
				aDirty.add(oNet.getKey());
			}
		}
	}

	/**
	 * Takes what the given network knows (all of it) into the known one, or keeps it as new
	 */
	public synchronized void updateNetwork(Network oNetwork)
	{
		String sKey = oNetwork.getKey();
		Network oKnown = getNetwork(sKey);
		if (oKnown == null)
		{
			aNetworks.put(sKey, oNetwork);
		}
		else
		{
			oKnown.updateBy(oNetwork, true);
		}
		aDirty.add(sKey);
	}

	/**
	 * Replaces the visible networks with a scan's result. A network seen for the first time is
	 * marked for the server exchange; each one seen is stamped with the current location.
	 */
	public synchronized void updateVisibleNetworks(HashSet<Network> aScanned)
	{
		aVisible.clear();
		for (Network oScanned : aScanned)
		{
			String sKey = oScanned.getKey();
			Network oKnown = getNetwork(sKey);
			if (oKnown == null)
			{
				oKnown = oScanned;
				oKnown.setUpdate(true);
				aNetworks.put(sKey, oKnown);
			}
			else
			{
				oKnown.updateBy(oScanned, false);
			}
			aVisible.put(sKey, oKnown);
			aDirty.add(sKey);
			if (oTemporaryLocation != null)
				aGeos.put(sKey, oTemporaryLocation);
		}
	}

	public synchronized Iterable<Network> getVisibleNetworks()
	{
		return new ArrayList<Network>(aVisible.values());
	}

	/**
	 * The current location; the visible networks are seen here
	 */
	public synchronized void setTemporaryLocation(Location oLocation)
	{
		oTemporaryLocation = oLocation;
		if (oLocation == null)
			return;
		for (String sKey : aVisible.keySet())
		{
			aGeos.put(sKey, oLocation);
		}
	}

	/**
	 * @return where the network was seen since it was last sent, or null
	 */
	public synchronized Location getGeo(Network oNetwork)
	{
		return aGeos.get(oNetwork.getKey());
	}

	/**
	 * @return the networks changed, or seen somewhere, since the last exchange
	 */
	public synchronized HashSet<Network> getNetworksForServerExchange()
	{
		HashSet<Network> aRes = new HashSet<Network>();
		for (Network oNet : aNetworks.values())
		{
			if (oNet.isUpdate() || aGeos.containsKey(oNet.getKey()))
				aRes.add(oNet);
		}
		return aRes;
	}

	/**
	 * The server has the changes: nothing is marked for the exchange any more
	 */
	public synchronized void clearUpdates()
	{
		for (Network oNet : aNetworks.values())
		{
			if (oNet.isUpdate())
			{
				oNet.setUpdate(false);
				aDirty.add(oNet.getKey());
			}
		}
	}

	/**
	 * Forgets where these networks were seen (they were sent)
	 */
	public synchronized void clearGeos(HashSet<Network> aSent)
	{
		for (Network oNet : aSent)
		{
			aGeos.remove(oNet.getKey());
		}
	}

	/**
	 * @return the networks marked to be removed from the system configuration
	 */
	public synchronized HashSet<Network> getNetworksToDeconfigure()
	{
		HashSet<Network> aRes = new HashSet<Network>();
		for (Network oNet : aNetworks.values())
		{
			if (oNet.isRemoveFromConfig())
				aRes.add(oNet);
		}
		return aRes;
	}

	/**
	 * Saves the networks changed since the last dump
	 */
	public synchronized void dumpNetworksNow()
	{
		ArrayList<Network> aChanged = new ArrayList<Network>();
		for (String sKey : aDirty)
		{
			Network oNet = aNetworks.get(sKey);
			if (oNet != null)
				aChanged.add(oNet);
		}
		if (!aChanged.isEmpty())
			DbNetworkCache.getInstance(oContext).writeNetworks(aChanged);
		aDirty.clear();
		Log.d("networks dumped: " + aChanged.size());
	}

	/**
	 * Saves and drops the cache; the next getInstance starts a new one
	 */
	public void destroy()
	{
		synchronized (NetworkCache.class)
		{
			dumpNetworksNow();
			if (oInstance == this)
				oInstance = null;
		}
	}
}
