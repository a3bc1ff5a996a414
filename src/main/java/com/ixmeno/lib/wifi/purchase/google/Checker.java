package com.ixmeno.lib.wifi.purchase.google;

import android.content.Intent;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;

import com.ixmeno.lib.exchange.common.Log;

/**
 * Asks the billing helper whether the no-ads item is owned and tells the purchase screen through
 * the "cchcker-chekr" local broadcast: "result" is "erroro", "win" (owned) or "proceed" (not owned),
 * "message" says why.
 */
public class Checker
{
	static final String SKU_NO_ADV = "public_hotspots_ad_blocker";

	private final PurchaseNoAdvActivity oActivity;
	private final IabHelper mHelper;
	private final String sPayload;

	public Checker(PurchaseNoAdvActivity activity)
	{
		oActivity = activity;
		mHelper = new IabHelper(activity);

		// the payload ties a purchase to this app on this device
		String sDeviceId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
		sPayload = activity.getPackageName() + ":" + sDeviceId;
	}

	/**
	 * Sets up billing, then asks for the no-ads purchase. The answer arrives as a broadcast.
	 */
	public void check()
	{
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener()
		{
			@Override
			public void onIabSetupFinished(IabResult result)
			{
				Log.d("Billing setup finished: " + result);

				if (result.isFailure())
				{
					report("erroro", "Problem setting up in-app billing: " + result);
					return;
				}

				mHelper.queryPurchaseAsync(SKU_NO_ADV, new IabHelper.OnQueryPurchaseFinishedListener()
				{
					@Override
					public void onQueryPurchaseFinished(IabResult result, Purchase purchase)
					{
						if (result.isFailure())
						{
							report("erroro", "Failed to query purchases: " + result);
						}
						else if (purchase != null && oActivity.verifyDeveloperPayload(purchase))
						{
							report("win", "Already purchased: " + SKU_NO_ADV);
						}
						else
						{
							report("proceed", "Not purchased: " + SKU_NO_ADV);
						}
					}
				});
			}
		});
	}

	private void report(String sResult, String sMessage)
	{
		Intent oIntent = new Intent("cchcker-chekr");
		oIntent.putExtra("result", sResult);
		oIntent.putExtra("message", sMessage);
		LocalBroadcastManager.getInstance(oActivity).sendBroadcast(oIntent);
	}

	public IabHelper getmHelper()
	{
		return mHelper;
	}

	public String getsPayload()
	{
		return sPayload;
	}
}
