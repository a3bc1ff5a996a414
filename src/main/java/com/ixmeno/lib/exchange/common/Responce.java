package com.ixmeno.lib.exchange.common;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.HttpURLConnection;

/**
 * Answer of the server to a packet: the HTTP code and the JSON body
 */
public class Responce
{
	private final int nCode;
	private final String sBody;

	public Responce(int nCode, String sBody)
	{
		this.nCode = nCode;
		this.sBody = sBody;
	}

	/**
	 * @return true if the server answered 200 with a JSON object
	 */
	public boolean isResponceCodeOk()
	{
		return nCode == HttpURLConnection.HTTP_OK && getAnswer() != null;
	}

	/**
	 * @return the JSON answer, or null if the body is no JSON object
	 */
	public JSONObject getAnswer()
	{
		if (sBody == null)
			return null;
		try
		{
			return new JSONObject(sBody);
		}
		catch (JSONException e)
		{
			return null;
		}
	}
}
