package com.ixmeno.lib.service;

/**
 * States shared by the service and the UI
 */
public class ServiceConstants
{
	/**
	 * State of the Wi-Fi adapter
	 */
	public enum EWifiState
	{
		WS_OFF, WS_CONNECTED, WS_SEARCH
	}

	/**
	 * State of one network
	 */
	public enum ENetworkState
	{
		NS_CONNECTED, NS_NOT_CONNECTED
	}
}
