package com.ixmeno.lib.exchange.common;

import android.os.SystemClock;

/**
 * Time sources of the app.
 */
public class Dates
{
	/**
	 * Wall-clock time, ms.
	 */
	public static long getTimeNow()
	{
		return System.currentTimeMillis();
	}

	/**
	 * Time since boot, ms (does not jump with the clock).
	 */
	public static long getElapsedRealtimeMillis()
	{
		return SystemClock.elapsedRealtime();
	}
}
