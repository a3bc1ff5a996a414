package com.ixmeno.lib.exchange.common;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Packets to the app's server (SERVERS.SRV_WIFI). A packet is a JSON object with a "type"
 * and the client's "uid" (0 until the server gave one).
 */
public class PacketsCommon
{
	public static final String TAG_TYPE = "type";
	public static final String TAG_UID = "uid";

	/**
	 * @return {"type":sType,"uid":nUid}
	 */
	public static JSONObject preparePacket(String sType, long nUid) throws JSONException
	{
		JSONObject oPacket = new JSONObject();
		oPacket.put(TAG_TYPE, sType);
		oPacket.put(TAG_UID, nUid);
		return oPacket;
	}

	/**
	 * @return {"type":"messages","messages":[...]} for a list of messages
	 */
	public static JSONObject preparePacket(JSONArray aMessages) throws JSONException
	{
		JSONObject oPacket = new JSONObject();
		oPacket.put(TAG_TYPE, "messages");
		oPacket.put("messages", aMessages);
		return oPacket;
	}
}
