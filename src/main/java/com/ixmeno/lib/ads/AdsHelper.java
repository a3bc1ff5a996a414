/*
 * Wraps the IxmenoAds library for one activity: a banner placed in the panel_ad frame and a single
 * interstitial that is loaded again after every show attempt. Setup goes through initAdsOnCreate,
 * whose library-init callback picks the first interstitial load (from notification extras or the
 * start-time rules) and then builds the banner. The host later calls showIntAdAtTransfer or
 * showIntAdAtFinish, which store what should happen after the ad closes (launch a class or finish
 * the activity) in fields read by the interstitial's onAdClosed callback. Whether an ad may appear
 * depends on connectivity and the library's per-moment online/offline flags, and the no-ads
 * purchase flag stops loading.
 */
package com.ixmeno.lib.ads;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.ixmeno.ads.IxmenoAds;
import com.ixmeno.ads.common.IIxmenoAdsListener;
import com.ixmeno.ads.common.IIxmenoIntAdsListener;
import com.ixmeno.ads.lib.IxmenoAdLayout;
import com.ixmeno.ads.lib.IxmenoIntAd;
import com.ixmeno.lib.adv.AdFactory;
import com.ixmeno.lib.adv.AdvancedAd;
import com.ixmeno.lib.adv.common.ConnectivityUnit;
import com.ixmeno.lib.exchange.common.Log;
import com.ixmeno.lib.utils.SettingsCommon;
import com.ixmeno.lib.utils.SimpleDataCommon;
import com.ixmeno.lib.wifi.service.units.GeoStateUnit;
import com.ixmeno.wifi.gui.map.MainMapActivity;
import com.ixmeno.wifi_new.R;

import java.util.Date;

public class AdsHelper
{
	// max load time (ms) for an interstitial that is still shown immediately
	private static final long ADLOAD_THRESHOLD = 4500L;

	/**
	 * Activity class that onAdClosed starts after a transfer interstitial; it is cleared after the
	 * launch so a later close does not start it again.
	 */
	private Class<? extends Activity> oCurrentLaunchingActivityClass;
	private final Activity oActivity;
	/**
	 * Set by showIntAdAtFinish and never reset here, so once true, every later interstitial close
	 * marks exit, destroys the geo state and finishes the activity.
	 */
	private boolean isFinishing;
	/**
	 * Copied from the notification's "act_pend_ad2" extra; when true, showIntAdAtFinish shows any
	 * loaded interstitial without checking connectivity or the finish flags.
	 */
	private boolean bFinishIntGrantedFromNotification;
	/**
	 * Set when an offline interstitial is clicked; from then on it blocks offline interstitials at
	 * transfer and finish for the life of this helper.
	 */
	private boolean bOfflineClicked;

	protected IxmenoAdLayout oBanner;

	private IxmenoIntAd mIxmenoIntAd;

	public AdsHelper(Activity activity)
	{
		oActivity = activity;
 		// The returned instance is not kept; only the call itself matters here.
 		AdFactory.getInstance(oActivity);
	}
	
	/**
	 * Nothing is initialised when no-ads is purchased, so mIxmenoIntAd and oBanner stay null and
	 * every show method returns false.
	 */
	public void initAdsOnCreate(final boolean isCameFromNotification, @Nullable final Bundle bundle)
	{
		if(!SettingsCommon.bNoAdvPurchased)
		{
			// Both the interstitial and the banner are created only inside this completion
			// callback, so until the library reports init done, the show methods see null fields
			// and return false.
			IxmenoAds.init(oActivity, new IxmenoAds.InitCompleteListener() {
				@Override
				public void onComplete() {
					initInterstitial(isCameFromNotification, bundle);
					showBanner();
				}
			});
		}
	}

	/**
 	 * определяет, должна ли отображаться кнопка блокировки рекламы в зависимости от подключения и онлайн-переходов
	 */
	private void processAdBlockButton()
	{
		boolean connected = ConnectivityUnit.hasConnected(oActivity);

		// The block button appears only when the device is connected and at least one online
		// interstitial moment (start, finish or transfer) is enabled.
		if(connected && (IxmenoAds.getIsOnlineIntEnabled_AtStart() || IxmenoAds.getIsOnlineIntEnabled_AtFinish() || IxmenoAds.getIsOnlineIntEnabled_AtTrans()))
		{
			adBlockButton(true);
		}
		else
		{
			adBlockButton(false);
		}
	}

	public void adBlockButton(boolean value)
	{
		if(oActivity instanceof MainMapActivity)
		{
			((MainMapActivity) oActivity).adBlockButton(value);
		}
	}

	private void showBanner()
	{
		// Removing the previous banner keeps repeated calls from stacking banner views in the
		// panel.
		if (oBanner != null)
		{
			oBanner.remove();
		}

		oBanner = IxmenoAds.getBanner(oActivity,
				new IIxmenoAdsListener()
				{
					@Override
					public void onAdLoaded()
					{
						// The purchase flag is checked again when the load completes, so a
						// purchase made during loading keeps the banner hidden.
						if(!SettingsCommon.bNoAdvPurchased)
						{
							if(ConnectivityUnit.hasConnected(oActivity))
							{
								oBanner.setVisibility(View.VISIBLE);

								// isShown is true only when the view and all its ancestors are
								// visible, so the block button follows real on-screen state. For
								// example, a hidden panel_ad gives false even though the banner
								// itself was just made visible.
								if(oBanner.isShown())
								{
									adBlockButton(true);
								}
								else
								{
									adBlockButton(false);
								}
							}
							else
							{
								adBlockButton(false);
								oBanner.setVisibility(View.GONE);
							}
						}

						if (SettingsCommon.toLog)
						{
							Toast.makeText(oActivity, "banner onAdLoaded", Toast.LENGTH_SHORT).show();
						}
					}

					@Override
					public void onAdFailedToLoad()
					{
						if (SettingsCommon.toLog)
						{
							Toast.makeText(oActivity, "banner onAdFailedToLoad", Toast.LENGTH_SHORT).show();
						}
					}

					@Override
					public void onAdClicked()
					{
						if (SettingsCommon.toLog)
						{
							Toast.makeText(oActivity, "banner onAdClicked", Toast.LENGTH_SHORT).show();
						}
					}
				});

		if (oBanner != null)
		{
			FrameLayout.LayoutParams oLp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.CENTER);

			// The banner is added hidden and only becomes visible in onAdLoaded; index 0 places it
			// beneath any other children of panel_ad.
			oBanner.setVisibility(View.GONE);

			((FrameLayout) oActivity.findViewById(R.id.panel_ad)).addView(oBanner, 0, oLp);
			oBanner.load();
		}
	}

	public boolean isBannerShown() {
		return oBanner.isShown();
	}

	/**
	 * load interstitial
 	 *
	 * @param showImmediatly if true, the interstitial is shown as soon as it is loaded, provided loading took no longer than ADLOAD_THRESHOLD ms
	 */
	public void loadInterstirial(final boolean showImmediatly, boolean forced)
	{
		Log.d("trying to load interstitial, show immediatly = " + showImmediatly + " forced = " + forced);

		// no-ads purchased: MainMapActivity asks for a start interstitial before initAdsOnCreate
		if(SettingsCommon.bNoAdvPurchased)
			return;

		// Start time captured for the load-duration check in onAdLoaded.
		final long msStart = new Date().getTime();

		mIxmenoIntAd = IxmenoAds.getInterstitial(oActivity, new IIxmenoIntAdsListener()
		{
			@Override
			public void onAdOpened() {
			}
			
			@Override
			public void onAdLoaded()
			{
				Date msEnd = new Date();
 				// Example: a load started at 10000 ms that finishes at 14000 gives 4000, which is
 				// within 4500, so the ad shows now. One finishing at 15000 gives 5000, and the ad
 				// stays loaded for a later show call.
 				long dif = (msEnd.getTime() - msStart);					

				Log.d("marten interstitial loaded time is " + dif);

				if(showImmediatly && dif <= ADLOAD_THRESHOLD)
				{
					showInterstitial();
				}
			}

			@Override
			public void onAdFailedToLoad()
			{
				Log.d("interstitial failed to load");

				if (SettingsCommon.toLog)
				{
					Toast.makeText(oActivity, "onAdFailedToLoad", Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onAdClosed()
			{
				// Finishing takes priority, so a pending launch class is ignored once
				// showIntAdAtFinish has set the flag.
				if(isFinishing)
				{
					SimpleDataCommon.getInstance(oActivity).setIsExit(true);
					GeoStateUnit.getInstance(oActivity).destroy();
					oActivity.finish();
				}
				else if(oCurrentLaunchingActivityClass != null)
				{
					Intent oIntent = new Intent(oActivity, oCurrentLaunchingActivityClass);
					oActivity.startActivity(oIntent);
					oCurrentLaunchingActivityClass = null;
				}

				if (SettingsCommon.toLog)
				{
					Toast.makeText(oActivity, "onAdClosed", Toast.LENGTH_SHORT).show();
				}
			}
			
			@Override
			public void onAdClicked()
			{
				// When an offline-mode ad is clicked in either "on connection" open mode, the
				// close handling (finish or launch) runs at once. The click is then recorded, and
				// this disables later offline interstitials.
				if(mIxmenoIntAd != null && mIxmenoIntAd.getNMode() == AdvancedAd.AdConnState.OFFLINE)
				{
					if(AdvancedAd.eOpenMode == AdvancedAd.AdNotifMode.NOTIBAR_ONCONN ||
							AdvancedAd.eOpenMode == AdvancedAd.AdNotifMode.OPEN_GP_ONCONN)
					{
						onAdClosed();
					}
					clickOnOfflineAd();
				}

				if (SettingsCommon.toLog)
				{
					Toast.makeText(oActivity, "onAdClicked", Toast.LENGTH_SHORT).show();
				}
			}
		}, forced);

		if (mIxmenoIntAd != null)
		{
			mIxmenoIntAd.load();
		}
	}

	private void clickOnOfflineAd()
	{
		bOfflineClicked = true;
	}

	private boolean didWeClickedOfflineInt()
	{
		return bOfflineClicked;
	}

	private void initInterstitial(boolean isCameFromNotification, @Nullable Bundle bundle)
	{
		if(isCameFromNotification)
		{
			if(bundle != null)
			{
				// getBoolean yields false for an absent key, so missing extras mean no start show
				// and no finish grant.
				boolean startInt = bundle.getBoolean("act_pend_ad1");
				boolean finishInt = bundle.getBoolean("act_pend_ad2");
				String sLink = bundle.getString("act_pend_link");
				if(sLink != null && !sLink.isEmpty() && sLink.contains("activity://"))
				{
					startInt = false;
				}

				bFinishIntGrantedFromNotification = finishInt;

				loadInterstirial(startInt, true);

				Log.d("martenads load");
			}
		}
		else
		{
			Log.d("martenads loadatstart");
			loadIntOnStart();
		}
	}

	private void loadIntOnStart()
	{
		boolean connected = ConnectivityUnit.hasConnected(oActivity);
		boolean bShowImmediatly = false;

		Log.d("init interstitial, connected = " + connected + " IxmenoAds.getIsOnlineIntEnabled_AtStart() = " + IxmenoAds.getIsOnlineIntEnabled_AtStart() +
				" IxmenoAds.getIsOfflineIntEnabled_AtStart() = " + IxmenoAds.getIsOfflineIntEnabled_AtStart());

		// The start interstitial shows on load only when the start flag for the current
		// connectivity state is enabled.
		if(connected && IxmenoAds.getIsOnlineIntEnabled_AtStart())
		{
			bShowImmediatly = true;
		}

		if(!connected && IxmenoAds.getIsOfflineIntEnabled_AtStart())
		{
			bShowImmediatly = true;
		}

		// When connected, loading is skipped if no online moment is enabled. When offline, it
		// always loads, possibly without an immediate show.
		if(connected)
		{
			if(!(!IxmenoAds.getIsOnlineIntEnabled_AtStart() &&
					!IxmenoAds.getIsOnlineIntEnabled_AtTrans() &&
					!IxmenoAds.getIsOnlineIntEnabled_AtFinish()))
			{
				loadInterstirial(bShowImmediatly, false);
			}
		}
		else
		{
			loadInterstirial(bShowImmediatly, false);
		}
	}

	/**
	 * показать interstitial
	 */
	public void showInterstitial()
	{
		if (mIxmenoIntAd != null)
		{
			Log.d("marteninter is null");

			// An ad that is not loaded is skipped silently, and the reload below still runs.
			if (mIxmenoIntAd.isLoaded())
			{
				Log.d("INT show");

				mIxmenoIntAd.show();
			}
			else
			{
				Log.d("marteninter not loaded");
			}
		}

		// после каждого показа интерстициал перезагружаем
		loadInterstirial(false, false);
	}

	public void showInterstitialOnModuleActivity()
	{
		Log.d("show on module activity connected");
		// Shows as soon as it loads if loading takes no more than ADLOAD_THRESHOLD, and passes
		// forced as true like the notification path.
		loadInterstirial(true, true);;
	}

	/**
	 * processes interstitial when starting new activity
	 * 
	 * @param activityToLaunch activity started after the interstitial is closed
	 * @return true if the interstitial was shown
	 */
	public boolean showIntAdAtTransfer(Class<? extends Activity> activityToLaunch)
	{
		boolean bWasShown = false;

		if(!SettingsCommon.bNoAdvPurchased && mIxmenoIntAd != null)
		{
			boolean connected = ConnectivityUnit.hasConnected(oActivity);

			Log.d("show interstitial transfer " + "connected = " + connected + " loaded = " + mIxmenoIntAd.isLoaded() +
					" IxmenoAds.getIsOnlineIntEnabled_AtTrans " + IxmenoAds.getIsOnlineIntEnabled_AtTrans() +
					" IxmenoAds.getIsOfflineIntEnabled_AtTrans " + IxmenoAds.getIsOfflineIntEnabled_AtTrans());

			if (mIxmenoIntAd.isLoaded())
			{
				// The launch class is stored before showing so that onAdClosed can start it. When
				// nothing is shown, the caller gets false and must launch the activity itself.
				if (connected && IxmenoAds.getIsOnlineIntEnabled_AtTrans())
				{
					oCurrentLaunchingActivityClass = activityToLaunch;
					showInterstitial();
					return true;
				}
				else if (!connected && IxmenoAds.getIsOfflineIntEnabled_AtTrans())
				{
					// After one click on an offline ad, offline transfer interstitials are no
					// longer shown.
					if(!didWeClickedOfflineInt())
					{
						oCurrentLaunchingActivityClass = activityToLaunch;
						showInterstitial();
						return true;
					}
				}
			}

			// если не показали, загружаем заново
			loadInterstirial(false, false);
		}
		return bWasShown;
	}

	/**
	 * processes interstitial on activity finish
	 *
	 */
	public boolean showIntAdAtFinish()
	{
		boolean bWasShown = false;

		boolean connected = ConnectivityUnit.hasConnected(oActivity);

		// Unlike showIntAdAtTransfer, nothing is reloaded here when no interstitial is shown.
		if(!SettingsCommon.bNoAdvPurchased && mIxmenoIntAd != null && mIxmenoIntAd.isLoaded())
		{
			Log.d("show interstitial finish " + "connected = " + connected + " loaded = " + mIxmenoIntAd.isLoaded() +
					" IxmenoAds.getIsOnlineIntEnabled_AtFinish " + IxmenoAds.getIsOnlineIntEnabled_AtFinish() +
					" IxmenoAds.getIsOfflineIntEnabled_AtFinish " + IxmenoAds.getIsOfflineIntEnabled_AtFinish());

			// The notification grant skips the connectivity and flag checks, but it still needs a
			// loaded interstitial.
			if(bFinishIntGrantedFromNotification)
			{
				isFinishing = true;
				showInterstitial();
				return true;
			}

			if (connected && IxmenoAds.getIsOnlineIntEnabled_AtFinish())
			{
				isFinishing = true;
				showInterstitial();
				return true;
			}
			else if (!connected && IxmenoAds.getIsOfflineIntEnabled_AtFinish())
			{
				if(!didWeClickedOfflineInt())
				{
					isFinishing = true;
					showInterstitial();
					return true;
				}
			}
		}

		return bWasShown;
	}

	public void hideBanner()
	{
		if(oBanner != null)
		{
			oBanner.setVisibility(View.GONE);
		}
	}

	public void showAdsAfterDisclaimer()
	{
		// Applies the same start-time rules that initInterstitial uses for launches that did not
		// come from a notification.
		loadIntOnStart();
	}

	public void onStop()
	{
		// The null check makes lifecycle forwarding do nothing before the library has finished
		// init, or when no-ads was purchased.
		if(oBanner != null)
		{
			oBanner.onStop();
		}
	}

	public void onPause()
	{
		if(oBanner != null)
		{
			oBanner.onPause();
		}
	}

	public void onResume()
	{
		if(oBanner != null)
		{
			oBanner.onResume();
		}
	}
}
