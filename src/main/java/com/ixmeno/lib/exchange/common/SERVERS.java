package com.ixmeno.lib.exchange.common;

/**
 * Addresses of the app's server. The base address lives only here (the stand-in server, see
 * stubs/standin/StandInServer.java); tests set it to their own server's port.
 */
public enum SERVERS
{
	SRV_WIFI("wifi"),				//JSON packets: uids, networks, reviews
	SRV_WIFI_CITY_DB("citydb/"),	//archives of a city: + city code + file name
	SRV_SPEED("speed/"),			//speed test: download?size=N, upload
	SRV_CHECK("check");				//connection check: answers 204

	public static String sBaseUrl = "http://127.0.0.1:8765/";

	private final String sPath;

	SERVERS(String sPath)
	{
		this.sPath = sPath;
	}

	public String get()
	{
		return sBaseUrl + sPath;
	}
}
