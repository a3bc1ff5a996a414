/*
 * Builds MainMapActivity under Robolectric and checks the ad panel and the back-press path twice:
 * once with ads, and once with the no-ads purchase flag set. The SettingsCommon flags are static,
 * so setUp and tearDown reset them to a known state around each test. startMap builds the activity
 * and drains the main looper before anything is inspected.
 */
package com.ixmeno.lib.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.ixmeno.ads.lib.IxmenoAdLayout;
import com.ixmeno.lib.utils.SettingsCommon;
import com.ixmeno.wifi.gui.map.MainMapActivity;
import com.ixmeno.wifi_new.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Ads on the map screen through AdsHelper and the ad stand-ins (toLog makes AdsHelper toast its ad events). */
@RunWith(RobolectricTestRunner.class)
public class AdsOnMapTest
{
	@Before
	public void setUp()
	{
		SettingsCommon.toLog = true;
	}

	@After
	public void tearDown()
	{
		// Static fields outlive the test, so leaving them set would change the ads in the next
		// test.
		SettingsCommon.toLog = false;
		SettingsCommon.bNoAdvPurchased = false;
	}

	private MainMapActivity startMap()
	{
		MainMapActivity oActivity = Robolectric.buildActivity(MainMapActivity.class).setup().get();
		// Runs work posted during setup, so the panel already holds its child when it is read.
		shadowOf(Looper.getMainLooper()).idle();
		return oActivity;
	}

	@Test
	public void bannerShownAndBackGivesFinishInterstitial()
	{
		MainMapActivity oActivity = startMap();

		FrameLayout oPanel = (FrameLayout) oActivity.findViewById(R.id.panel_ad);
		View oBanner = oPanel.getChildAt(0);
		assertTrue(oBanner instanceof IxmenoAdLayout);
		assertTrue(oBanner.isShown());

		// Cleared so that only toasts raised by the back press are counted.
		ShadowToast.reset();
		oActivity.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(ShadowToast.showedToast("onAdClosed"));
		assertTrue(oActivity.isFinishing());
	}

	@Test
	public void noAdsPurchaseShowsNoAds()
	{
		// Set before the activity is built, so the purchase is in effect during its setup.
		SettingsCommon.bNoAdvPurchased = true;
		MainMapActivity oActivity = startMap();

		assertEquals(0, ((FrameLayout) oActivity.findViewById(R.id.panel_ad)).getChildCount());

		oActivity.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(oActivity.isFinishing());
		assertFalse(ShadowToast.showedToast("onAdClosed"));
	}
}
