package com.ixmeno.lib.gui.common;

import android.support.v4.app.Fragment;

/**
 * Base of the app's support fragments.
 */
public class GrandGoogleAnalyticsFragment extends Fragment
{
	public GrandGoogleAnalyticsFragment()
	{
		super();
	}
}
