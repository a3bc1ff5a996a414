package com.ixmeno.lib.wifi.service;

import android.content.Context;

import com.ixmeno.lib.exchange.common.Dates;
import com.ixmeno.lib.exchange.common.Log;
import com.ixmeno.lib.wifi.utils.SimpleDataWifi;

import java.util.EnumMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Fires the service's periodic events on its own thread, each when its period has passed since
 * it was last done (SimpleDataWifi) and since it was last fired
 */
public class WifiSheduler
{
	public enum EWifiShedulerEvent
	{
		WST_SERVER_EXCHANGE, WST_CLEAN_NETWORK_DB, WST_CLEAN_MAP_DB, WST_CLEAN_CONFIG
	}

	public interface OnEventListener
	{
		void onEvent(EWifiShedulerEvent eEvent);
	}

	private static final long MINUTE = 60 * 1000;
	private static final long HOUR = 60 * MINUTE;

	/**
	 * How often each event is due (ms)
	 */
	public static final long PERIOD_SERVER_EXCHANGE = HOUR;
	public static final long PERIOD_CLEAN_NETWORK_DB = 24 * HOUR;
	public static final long PERIOD_CLEAN_MAP_DB = 24 * HOUR;
	public static final long PERIOD_CLEAN_CONFIG = 6 * HOUR;

	/**
	 * How often the events are checked (ms)
	 */
	private static final long CHECK_PERIOD = MINUTE;

	private final Context oContext;
	private final ScheduledExecutorService oExecutor;
	private final EnumMap<EWifiShedulerEvent, Long> aLastFired = new EnumMap<EWifiShedulerEvent, Long>(EWifiShedulerEvent.class);
	private volatile OnEventListener oListener;
	private boolean bStarted = false;

	public WifiSheduler(Context oContext)
	{
		this.oContext = oContext.getApplicationContext();
		oExecutor = Executors.newSingleThreadScheduledExecutor();
	}

	/**
	 * Sets the listener; the first one set starts the checks: at once, then every CHECK_PERIOD
	 */
	public synchronized void setOnEventListener(OnEventListener oListener)
	{
		this.oListener = oListener;
		if (!bStarted && oListener != null)
		{
			bStarted = true;
			oExecutor.scheduleWithFixedDelay(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						check(Dates.getTimeNow());
					}
					catch (Throwable e)
					{
						Log.e("sheduler: " + e);
					}
				}
			}, 0, CHECK_PERIOD, TimeUnit.MILLISECONDS);
		}
	}

	/**
	 * Fires every event that is due at nNow
	 */
	synchronized void check(long nNow)
	{
		SimpleDataWifi oData = SimpleDataWifi.getInstance(oContext);
		fireIfDue(EWifiShedulerEvent.WST_SERVER_EXCHANGE, oData.getLastServerExchange(), PERIOD_SERVER_EXCHANGE, nNow);
		fireIfDue(EWifiShedulerEvent.WST_CLEAN_NETWORK_DB, oData.getLastCleanNetworkDb(), PERIOD_CLEAN_NETWORK_DB, nNow);
		fireIfDue(EWifiShedulerEvent.WST_CLEAN_MAP_DB, oData.getLastCleanMapDb(), PERIOD_CLEAN_MAP_DB, nNow);
		// nothing else records the config clean: it is done when fired
		if (fireIfDue(EWifiShedulerEvent.WST_CLEAN_CONFIG, oData.getLastCleanConfig(), PERIOD_CLEAN_CONFIG, nNow))
			oData.setLastCleanConfig(nNow);
	}

	/**
	 * An event whose handler did not record it done (e.g. no connection for the exchange) is
	 * tried again one period after it was fired
	 */
	private boolean fireIfDue(EWifiShedulerEvent eEvent, long nLastDone, long nPeriod, long nNow)
	{
		Long nFired = aLastFired.get(eEvent);
		long nLast = Math.max(nLastDone, nFired == null ? 0 : nFired);
		OnEventListener oCurrent = oListener;
		if (oCurrent == null || nNow - nLast < nPeriod)
			return false;
		aLastFired.put(eEvent, nNow);
		oCurrent.onEvent(eEvent);
		return true;
	}

	/**
	 * Stops firing events
	 */
	public void destroy()
	{
		oListener = null;
		oExecutor.shutdownNow();
	}
}
