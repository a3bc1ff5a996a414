// Stand-in for the Ixmeno ads SDK entry point: init completes at once, banners and interstitials are the
// local stand-ins IxmenoAdLayout and IxmenoIntAd, and the interstitial slot switches are plain settings.
package com.ixmeno.ads;

import android.app.Activity;

import com.ixmeno.ads.common.IIxmenoAdsListener;
import com.ixmeno.ads.common.IIxmenoIntAdsListener;
import com.ixmeno.ads.lib.IxmenoAdLayout;
import com.ixmeno.ads.lib.IxmenoIntAd;

public class IxmenoAds
{
	public interface InitCompleteListener
	{
		void onComplete();
	}

	// interstitial slots (start, transfer, finish) when connected and when offline: all enabled
	private static final boolean ONLINE_AT_START = true;
	private static final boolean ONLINE_AT_TRANS = true;
	private static final boolean ONLINE_AT_FINISH = true;
	private static final boolean OFFLINE_AT_START = true;
	private static final boolean OFFLINE_AT_TRANS = true;
	private static final boolean OFFLINE_AT_FINISH = true;

	public static void init(Activity activity, InitCompleteListener listener)
	{
		listener.onComplete();
	}

	public static IxmenoAdLayout getBanner(Activity activity, IIxmenoAdsListener listener)
	{
		return new IxmenoAdLayout(activity, listener);
	}

	/** forced: the real SDK then skips its frequency cap; the stand-in has none. */
	public static IxmenoIntAd getInterstitial(Activity activity, IIxmenoIntAdsListener listener, boolean forced)
	{
		return new IxmenoIntAd(activity, listener);
	}

	public static boolean getIsOnlineIntEnabled_AtStart()
	{
		return ONLINE_AT_START;
	}

	public static boolean getIsOnlineIntEnabled_AtTrans()
	{
		return ONLINE_AT_TRANS;
	}

	public static boolean getIsOnlineIntEnabled_AtFinish()
	{
		return ONLINE_AT_FINISH;
	}

	public static boolean getIsOfflineIntEnabled_AtStart()
	{
		return OFFLINE_AT_START;
	}

	public static boolean getIsOfflineIntEnabled_AtTrans()
	{
		return OFFLINE_AT_TRANS;
	}

	public static boolean getIsOfflineIntEnabled_AtFinish()
	{
		return OFFLINE_AT_FINISH;
	}
}
