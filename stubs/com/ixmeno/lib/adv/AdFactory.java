// Stand-in for the Ixmeno ads library's ad factory: one instance per app, bound to the app context.
package com.ixmeno.lib.adv;

import android.app.Activity;
import android.content.Context;

public class AdFactory
{
	private static AdFactory oInstance;

	private final Context oContext;

	private AdFactory(Context context)
	{
		oContext = context;
	}

	public static synchronized AdFactory getInstance(Activity activity)
	{
		if (oInstance == null)
		{
			oInstance = new AdFactory(activity.getApplicationContext());
		}
		return oInstance;
	}
}
