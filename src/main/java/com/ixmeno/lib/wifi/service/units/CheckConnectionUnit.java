package com.ixmeno.lib.wifi.service.units;

import android.content.Context;

import com.ixmeno.lib.exchange.common.Log;
import com.ixmeno.lib.exchange.common.SERVERS;
import com.ixmeno.lib.wifi.items.Network;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Checks whether a connection reaches the Internet: the check URL (SERVERS.SRV_CHECK) answers
 * 204 with no content; a captive portal answers something else (a page or a redirect)
 */
public class CheckConnectionUnit
{
	private static final int TIMEOUT_MS = 10000;

	/**
	 * @return a copy of the network that says whether the connection reaches the Internet
	 */
	public static Network checkConnection(Context oContext, Network oNetwork)
	{
		Network oRes = new Network(oNetwork.getState());
		oRes.setTrueConnection(hasTrueConnection());
		Log.d("checkConnection " + oNetwork.getKey() + ": " + oRes.hasTrueConnection());
		return oRes;
	}

	/**
	 * @return true if the check URL answers 204
	 */
	public static boolean hasTrueConnection()
	{
		HttpURLConnection oConn = null;
		try
		{
			oConn = (HttpURLConnection) new URL(SERVERS.SRV_CHECK.get()).openConnection();
			oConn.setInstanceFollowRedirects(false);
			oConn.setConnectTimeout(TIMEOUT_MS);
			oConn.setReadTimeout(TIMEOUT_MS);
			oConn.setUseCaches(false);
			return oConn.getResponseCode() == HttpURLConnection.HTTP_NO_CONTENT;
		}
		catch (IOException e)
		{
			Log.e("connection check failed: " + e);
			return false;
		}
		finally
		{
			if (oConn != null)
				oConn.disconnect();
		}
	}
}
