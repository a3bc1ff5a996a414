/*
 * Keeps one app-wide battery state. The constructor registers the receiver and feeds it the sticky
 * intent. onBatteryChanged turns each broadcast into a percent and an ok flag, and tells every
 * callback only when either one changes. addCallback replays the last known state to a new
 * callback, and destroy unregisters and clears the shared instance so the next getInstance
 * registers again.
 */
package com.ixmeno.lib.wifi.service.units;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.ixmeno.lib.exchange.common.Log;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Follows the battery broadcasts: the state is ok while charging or above LOW_LEVEL percent
 */
public class BatteryStateUnit
{
	/**
	 * Below this percent, and not charging, the state is not ok
	 */
	public static final int LOW_LEVEL = 15;

	public interface BatteryStateCallback
	{
		void OnStateChanged(boolean bIsStateOk, int nLevel);
	}

	private static BatteryStateUnit oInstance = null;

	private final Context oContext;
	private final CopyOnWriteArrayList<BatteryStateCallback> aCallbacks = new CopyOnWriteArrayList<BatteryStateCallback>();
	private volatile boolean bIsStateOk = true;
	/**
	 * Stays -1 until a broadcast with a valid level arrives; addCallback skips the replay while it
	 * is negative.
	 */
	private volatile int nLevel = -1;

	private final BroadcastReceiver oReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			onBatteryChanged(intent);
		}
	};

	public static synchronized BatteryStateUnit getInstance(Context oContext)
	{
		if (oInstance == null)
		{
			oInstance = new BatteryStateUnit(oContext.getApplicationContext());
		}
		return oInstance;
	}

	private BatteryStateUnit(Context oContext)
	{
		this.oContext = oContext;
		// ACTION_BATTERY_CHANGED is sticky: the last state comes back at once
		Intent oSticky = oContext.registerReceiver(oReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		if (oSticky != null)
			onBatteryChanged(oSticky);
	}

	/**
	 * Adds the callback and tells it the last known state
	 */
	public void addCallback(BatteryStateCallback oCallback)
	{
		aCallbacks.addIfAbsent(oCallback);
		if (nLevel >= 0)
			oCallback.OnStateChanged(bIsStateOk, nLevel);
	}

	public void removeCallback(BatteryStateCallback oCallback)
	{
		aCallbacks.remove(oCallback);
	}

	private void onBatteryChanged(Intent oIntent)
	{
		int nRawLevel = oIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		int nScale = oIntent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
		// A missing level yields no state at all, and a zero or negative scale would divide by
		// zero below.
		if (nRawLevel < 0 || nScale <= 0)
			return;
		int nStatus = oIntent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
		boolean bCharging = nStatus == BatteryManager.BATTERY_STATUS_CHARGING || nStatus == BatteryManager.BATTERY_STATUS_FULL;
		// Integer division to a percent: level 45 of scale 50 gives 90; level 15 of 100 gives 15,
		// which is not ok unless charging, since the test is strictly above LOW_LEVEL.
		int nPercent = nRawLevel * 100 / nScale;
		boolean bOk = bCharging || nPercent > LOW_LEVEL;
		// Broadcasts that change neither the flag nor the percent are not passed on.
		if (bOk == bIsStateOk && nPercent == nLevel)
			return;
		bIsStateOk = bOk;
		nLevel = nPercent;
		Log.d("battery: ok=" + bOk + " level=" + nPercent);
		for (BatteryStateCallback oCallback : aCallbacks)
		{
			oCallback.OnStateChanged(bOk, nPercent);
		}
	}

	/**
	 * Stops following the battery and drops the callbacks
	 */
	public void destroy()
	{
		synchronized (BatteryStateUnit.class)
		{
			try
			{
				oContext.unregisterReceiver(oReceiver);
			}
			catch (IllegalArgumentException e)
			{
				Log.e("battery receiver was not registered");
			}
			aCallbacks.clear();
			// The shared field is cleared only when it still points at this unit.
			if (oInstance == this)
				oInstance = null;
		}
	}
}
