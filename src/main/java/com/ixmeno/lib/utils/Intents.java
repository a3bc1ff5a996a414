package com.ixmeno.lib.utils;

/**
 * Global broadcast actions of the app.
 */
public class Intents
{
	// Sent when the Wi-Fi state changes, for home-screen widgets.
	public static final String INTENT_UPDATE_WIDGETS = "com.ixmeno.citywifi.seoul.intents.UPDATE_WIDGETS";
}
