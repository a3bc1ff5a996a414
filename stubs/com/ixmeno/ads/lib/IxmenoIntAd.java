// Stand-in for the Ixmeno ads SDK interstitial: loads at once; show reports opened, then closed.
package com.ixmeno.ads.lib;

import android.app.Activity;

import com.ixmeno.ads.common.IIxmenoIntAdsListener;
import com.ixmeno.lib.adv.AdvancedAd;
import com.ixmeno.lib.adv.common.ConnectivityUnit;

public class IxmenoIntAd
{
	private final Activity oActivity;
	private final IIxmenoIntAdsListener oListener;
	private boolean bLoaded = false;
	private AdvancedAd.AdConnState eMode = AdvancedAd.AdConnState.OFFLINE;

	public IxmenoIntAd(Activity activity, IIxmenoIntAdsListener listener)
	{
		oActivity = activity;
		oListener = listener;
	}

	/** The ad arrives at once: an online ad when connected, else an offline one. */
	public void load()
	{
		eMode = ConnectivityUnit.hasConnected(oActivity) ? AdvancedAd.AdConnState.ONLINE
				: AdvancedAd.AdConnState.OFFLINE;
		bLoaded = true;
		oListener.onAdLoaded();
	}

	public boolean isLoaded()
	{
		return bLoaded;
	}

	/** Shows a loaded ad once; the user "closes" it at once. */
	public void show()
	{
		if (!bLoaded)
		{
			return;
		}
		bLoaded = false;
		oListener.onAdOpened();
		oListener.onAdClosed();
	}

	public AdvancedAd.AdConnState getNMode()
	{
		return eMode;
	}
}
