/*
 * Builds the JSON packets of the Wi-Fi exchange with the server and reads the uid back from its
 * answers. Both builders start from PacketsCommon.preparePacket with the device uid from
 * SimpleDataCommon. The network packet adds one short JSON object per network, with the latitude
 * and longitude that NetworkCache holds for it when it has one.
 */
package com.ixmeno.lib.wifi.utils;

import android.content.Context;
import android.location.Location;

import com.ixmeno.lib.application.IxmenoApplication;
import com.ixmeno.lib.exchange.common.Log;
import com.ixmeno.lib.exchange.common.PacketsCommon;
import com.ixmeno.lib.utils.SimpleDataCommon;
import com.ixmeno.lib.wifi.items.Network;
import com.ixmeno.lib.wifi.items.NetworkCache;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashSet;

/**
 * Wi-Fi packets to the app's server:
 * {"type":"ping","uid":n} answered {"uid":n};
 * {"type":"post_nets","uid":n,"nets":[{"ssid","bssid","type"[,"lat","lon"]}...]} answered {"uid":n,"stored":k}
 */
public class PacketsWifi
{
	public static final String TYPE_PING = "ping";
	public static final String TYPE_POST_NETS = "post_nets";
	public static final String TAG_NETS = "nets";

	public static JSONObject preparePingPacket()
	{
		try
		{
			return PacketsCommon.preparePacket(TYPE_PING, getUid());
		}
		catch (JSONException e)
		{
			// A JSONException here is turned into an unchecked exception, so callers need no
			// checked handling.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * @param aNetworks the networks to tell about, each with where it was seen if known
	 */
	public static JSONObject preparePostNetsPacket(HashSet<Network> aNetworks)
	{
		try
		{
			Context oContext = IxmenoApplication.getContext();
			JSONObject oPacket = PacketsCommon.preparePacket(TYPE_POST_NETS, getUid());
			JSONArray aNets = new JSONArray();
			for (Network oNet : aNetworks)
			{
				JSONObject oJson = oNet.getJsonShort();
				// A network without a known location is sent without lat and lon.
				Location oGeo = NetworkCache.getInstance(oContext).getGeo(oNet);
				if (oGeo != null)
				{
					oJson.put("lat", oGeo.getLatitude());
					oJson.put("lon", oGeo.getLongitude());
				}
				aNets.put(oJson);
			}
			oPacket.put(TAG_NETS, aNets);
			return oPacket;
		}
		catch (JSONException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/**
	 * @return the uid in the server's answer, or null if it has none
	 */
	public static String getClientUid(JSONObject oAnswer)
	{
		// A null answer is logged and treated like an answer without a uid.
		if (oAnswer == null || !oAnswer.has(PacketsCommon.TAG_UID))
		{
			Log.e("no uid in answer " + oAnswer);
			return null;
		}
		// optString returns the value as text even when the server sent a number.
		return oAnswer.optString(PacketsCommon.TAG_UID);
	}

	private static long getUid()
	{
		return SimpleDataCommon.getInstance(IxmenoApplication.getContext()).getUid();
	}
}
