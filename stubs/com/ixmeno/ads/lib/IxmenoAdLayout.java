// Stand-in for the Ixmeno ads SDK banner view: a plain view showing the word "Ad" that loads at once.
package com.ixmeno.ads.lib;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ixmeno.ads.common.IIxmenoAdsListener;

public class IxmenoAdLayout extends FrameLayout
{
	private final IIxmenoAdsListener oListener;

	public IxmenoAdLayout(Context context, IIxmenoAdsListener listener)
	{
		super(context);
		oListener = listener;

		TextView oText = new TextView(context);
		oText.setText("Ad");
		oText.setGravity(Gravity.CENTER);
		addView(oText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	/** The ad arrives at once. */
	public void load()
	{
		oListener.onAdLoaded();
	}

	/** Takes the banner out of its panel. */
	public void remove()
	{
		if (getParent() instanceof ViewGroup)
		{
			((ViewGroup) getParent()).removeView(this);
		}
	}

	// the stand-in banner has no refresh timer to stop or restart
	public void onStop()
	{
	}

	public void onPause()
	{
	}

	public void onResume()
	{
	}
}
