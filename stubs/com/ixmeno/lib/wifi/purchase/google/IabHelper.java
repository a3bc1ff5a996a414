// Stand-in for the Google Play in-app billing helper (IabHelper of the billing sample). There is no
// store here, so it always answers unpaid: no purchase is owned and every purchase flow fails.
package com.ixmeno.lib.wifi.purchase.google;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

public class IabHelper
{
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

	public interface OnIabSetupFinishedListener
	{
		void onIabSetupFinished(IabResult result);
	}

	public interface OnQueryPurchaseFinishedListener
	{
		/** purchase is the owned purchase of the asked SKU, or null */
		void onQueryPurchaseFinished(IabResult result, Purchase purchase);
	}

	public interface OnIabPurchaseFinishedListener
	{
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	// answers come back on the main thread, later, like the billing service's
	private final Handler oHandler = new Handler(Looper.getMainLooper());
	private final Context oContext;
	private boolean bSetupDone = false;

	public IabHelper(Context context)
	{
		oContext = context.getApplicationContext();
	}

	/** Connects to the billing service. */
	public void startSetup(final OnIabSetupFinishedListener listener)
	{
		oHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				bSetupDone = true;
				listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
			}
		});
	}

	/** Asks which purchase of the SKU is owned: none here. */
	public void queryPurchaseAsync(final String sku, final OnQueryPurchaseFinishedListener listener)
	{
		oHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				if (!bSetupDone)
				{
					listener.onQueryPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
							"IAB helper is not set up."), null);
					return;
				}
				listener.onQueryPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK,
						"Inventory refresh successful (" + oContext.getPackageName() + ")."), null);
			}
		});
	}

	/** No store to buy from: the flow fails at once, as the real helper does when billing is unavailable. */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener,
			String extraData)
	{
		listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
				"Unable to buy item " + sku + ": billing unavailable"), null);
	}

	/** The stand-in starts no store screen, so no activity result is its own. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
	{
		return false;
	}
}
