// Stand-in for the Ixmeno ads SDK interstitial listener.
package com.ixmeno.ads.common;

public interface IIxmenoIntAdsListener
{
	void onAdOpened();

	void onAdLoaded();

	void onAdFailedToLoad();

	void onAdClosed();

	void onAdClicked();
}
