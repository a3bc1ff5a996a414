// Stand-in for the Ixmeno ads library's ad modes: whether an ad was served online or offline, and
// what a click on an offline ad opens.
package com.ixmeno.lib.adv;

public class AdvancedAd
{
	public enum AdConnState
	{
		OFFLINE, ONLINE
	}

	public enum AdNotifMode
	{
		NOTIBAR_ONCONN, OPEN_GP_ONCONN
	}

	public static AdNotifMode eOpenMode = AdNotifMode.NOTIBAR_ONCONN;
}
