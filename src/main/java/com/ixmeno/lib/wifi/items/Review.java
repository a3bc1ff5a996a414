package com.ixmeno.lib.wifi.items;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A review of a network or hotspot: one row of the reviews archive, or my own review kept for the
 * server exchange.
 */
public class Review
{
	public String sKey;		//key of the network or point ("SSID:BSSID" or the point key)
	public String sName;	//name of the network or point
	public String sAuthor;	//author (archive reviews only)
	public String sText;	//the review
	public long nTime;		//time of writing, ms

	public Review(String sKey, String sName, String sAuthor, String sText, long nTime)
	{
		this.sKey = sKey;
		this.sName = sName;
		this.sAuthor = sAuthor;
		this.sText = sText;
		this.nTime = nTime;
	}

	/**
	 * JSON for the server packet
	 */
	public JSONObject getJson() throws JSONException
	{
		JSONObject oJson = new JSONObject();
		oJson.put("key", sKey);
		oJson.put("name", sName);
		oJson.put("text", sText);
		oJson.put("ts", nTime);
		return oJson;
	}
}
