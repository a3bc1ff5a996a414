// Stand-in for the Ixmeno ads SDK banner view: a plain view showing the word "Ad" that loads at once.
package com.ixmeno.ads.lib;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ixmeno.ads.common.IIxmenoAdsListener;

public class IxmenoAdLayout extends FrameLayout
{
	private final IIxmenoAdsListener oListener;
	private final Handler oHandler = new Handler(Looper.getMainLooper());

	private final Runnable oLoaded = new Runnable()
	{
		@Override
		public void run()
		{
			oListener.onAdLoaded();
		}
	};

	public IxmenoAdLayout(Context context, IIxmenoAdsListener listener)
	{
		super(context);
		oListener = listener;

		TextView oText = new TextView(context);
		oText.setText("Ad");
		oText.setGravity(Gravity.CENTER);
		addView(oText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	/** The ad "arrives" on the next main-thread turn. */
	public void load()
	{
		oHandler.post(oLoaded);
	}

	/** Takes the banner out of its panel. */
	public void remove()
	{
		oHandler.removeCallbacks(oLoaded);
		if (getParent() instanceof ViewGroup)
		{
			((ViewGroup) getParent()).removeView(this);
		}
	}

	public void onStop()
	{
		oHandler.removeCallbacks(oLoaded);
	}

	public void onPause()
	{
		oHandler.removeCallbacks(oLoaded);
	}

	public void onResume()
	{
		// the stand-in has no refresh timer to restart
	}
}
