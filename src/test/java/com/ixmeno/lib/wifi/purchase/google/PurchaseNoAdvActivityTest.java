/*
 * Checks the no-ads purchase when billing reports the item as unpaid. The purchase screen must
 * finish, log the purchase error and write no record. Application startup must also clear a no-ads
 * flag that has no stored record behind it.
 */
package com.ixmeno.lib.wifi.purchase.google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;

import com.ixmeno.lib.application.IxmenoApplication;
import com.ixmeno.lib.utils.SettingsCommon;
import com.ixmeno.wifi_new.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** The no-ads purchase against the billing stand-in, which always answers unpaid. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseNoAdvActivityTest
{
	@After
	public void tearDown()
	{
		// A static flag, reset so that a value set here does not reach other tests.
		SettingsCommon.bNoAdvPurchased = false;
	}

	@Test
	public void notOwnedPurchaseFailsAndRecordsNothing()
	{
		PurchaseNoAdvActivity oActivity = Robolectric.buildActivity(PurchaseNoAdvActivity.class).setup().get();
		// Checker answers "proceed", the purchase flow is launched and fails
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(oActivity.isFinishing());
		assertEquals(View.VISIBLE, oActivity.findViewById(R.id.screen_main).getVisibility());
		assertTrue(logged("PAYMENT Error: Error purchasing"));
		// No "valer" entry may appear in the "kstr" preferences after the failed purchase.
		assertFalse(oActivity.getSharedPreferences("kstr", Context.MODE_PRIVATE).contains("valer"));
	}

	@Test
	public void appStartsUnpaidWithoutRecord()
	{
		// Set to true first, so the assertion below shows that onCreate cleared it rather than it
		// staying at a default.
		SettingsCommon.bNoAdvPurchased = true;
		((IxmenoApplication) RuntimeEnvironment.getApplication()).onCreate();
		assertFalse(SettingsCommon.bNoAdvPurchased);
	}

	/**
	 * True when any captured log message contains the fragment; entries with a null message are
	 * skipped, and an empty log gives false.
	 */
	private static boolean logged(String sPart)
	{
		for (ShadowLog.LogItem oItem : ShadowLog.getLogs())
		{
			if (oItem.msg != null && oItem.msg.contains(sPart))
				return true;
		}
		return false;
	}
}
