package com.ixmeno.lib.gui.common;

import android.support.v4.app.DialogFragment;

/**
 * Base of the app's support dialog fragments.
 */
public class GrandGoogleAnalyticsDialogFragment extends DialogFragment
{
	public GrandGoogleAnalyticsDialogFragment()
	{
		super();
	}
}
