// Stand-in for the Ixmeno ads SDK banner listener.
package com.ixmeno.ads.common;

public interface IIxmenoAdsListener
{
	void onAdLoaded();

	void onAdFailedToLoad();

	void onAdClicked();
}
