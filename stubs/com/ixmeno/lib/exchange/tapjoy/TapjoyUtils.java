// Stand-in for the Tapjoy SDK: connecting only logs.
package com.ixmeno.lib.exchange.tapjoy;

import android.app.Activity;

import com.ixmeno.lib.exchange.common.Log;

/**
 * Tapjoy connection (stand-in: no SDK, no network).
 */
public class TapjoyUtils
{
	public static void connectTapjoy(Activity oActivity)
	{
		Log.i("tapjoy: connect from " + oActivity.getClass().getSimpleName());
	}
}
