package com.ixmeno.lib.exchange.common;

/**
 * The app's one logger: every message goes to android.util.Log under one tag.
 */
public class Log
{
	private static final String TAG = "ixmeno";

	public static void d(String sMessage)
	{
		android.util.Log.d(TAG, String.valueOf(sMessage));
	}

	public static void i(String sMessage)
	{
		android.util.Log.i(TAG, String.valueOf(sMessage));
	}

	public static void e(String sMessage)
	{
		android.util.Log.e(TAG, String.valueOf(sMessage));
	}

	public static void v(String sMessage)
	{
		android.util.Log.v(TAG, String.valueOf(sMessage));
	}

	/**
	 * Logs the stack of the calling thread (to see who called).
	 */
	public static void vStackTrace()
	{
		android.util.Log.v(TAG, "stack trace", new Throwable());
	}
}
