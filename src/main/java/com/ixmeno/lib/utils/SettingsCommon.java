package com.ixmeno.lib.utils;

import com.ixmeno.lib.wifi.service.IxmenoWifiService;

/**
 * Settings of the app (Seoul build).
 */
public class SettingsCommon
{
	// Bounds of the city: the map view is kept inside them
	public static double MAX_NORTH = 37.72;
	public static double MAX_SOUTH = 37.41;
	public static double MAX_WEST = 126.73;
	public static double MAX_EAST = 127.20;

	public static byte nMapMinZoom = 10;

	// City part of the archive download URL
	public static String sCityCode = "seoul/";

	// Absolute path of the .map file; set by IxmenoApplication.onCreate
	public static String sMapFileName;

	// The background service started at app start
	public static Class<?> cServiceClass = IxmenoWifiService.class;

	// True once the no-ads purchase is recorded; read at app start
	public static boolean bNoAdvPurchased = false;

	public static boolean toLog = false;

	public static boolean bUseGoogleAnalytics = false;
}
