/*
 * A dialog that shows one network entry, with a title, an icon and an optional circular
 * background, plus one action button and a cancel button. newInstance packs the values into the
 * argument bundle, and onCreateView reads them back into fields before binding views, so the keys
 * in newInstance and initDataFromBundle must match. Tapping the action button sends that button's
 * tag, a resource id, to NetworksActivity.setMenuResult and closes the dialog. Cancel only closes
 * it.
 */
package com.ixmeno.wifi.gui;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixmeno.lib.gui.common.GrandGoogleAnalyticsDialogFragment;
import com.ixmeno.wifi_new.R;

public class NetworksMenuFragment extends GrandGoogleAnalyticsDialogFragment
{

	private int nTitleImageRes;
	private int nCircleIcon;
	private String sTitle;
	private int nTitleDescr;
	private int[] aMenuText;

	private LayoutInflater oInflater;

	/**
	 * Arguments go in a Bundle rather than a constructor so that they survive when the system
	 * recreates the fragment.
	 */
	public static NetworksMenuFragment newInstance(int nTitleDrawable,
	                                               int nCircleIcon, String sTitle, int nTitleDescription,
	                                               int[] aMenuText)
	{
		NetworksMenuFragment oFragment = new NetworksMenuFragment();
		Bundle oArgs = new Bundle();
		oArgs.putInt("icon", nTitleDrawable);
		oArgs.putInt("nCircleIcon", nCircleIcon);
		oArgs.putString("title", sTitle);
		oArgs.putInt("description", nTitleDescription);
		oArgs.putIntArray("menu_text", aMenuText);
		oFragment.setArguments(oArgs);
		return oFragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	    Bundle savedInstanceState) {
		// Window features must be requested before the dialog's content is set, so this call comes
		// first.
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

		oInflater = inflater;

		View oView = inflater.inflate(R.layout.fragment_networks_menu_new,
		    container);

		initMenuList(oView);
		
		return oView;
	}

	private void initMenuList(View oView)
	{
		initDataFromBundle(getArguments());
		initViewable(oView);
	}

	private void initDataFromBundle(Bundle oState)
	{
		// Without arguments every field keeps its default of 0 or null. aMenuText must be non-null
		// for the loop in initViewable.
		if(oState != null)
		{
			nTitleImageRes = oState.getInt("icon", 0);
			nCircleIcon = oState.getInt("nCircleIcon", 0);
			sTitle = oState.getString("title");
			nTitleDescr = oState.getInt("description");
			aMenuText = oState.getIntArray("menu_text");
		}
	}

	private void initViewable(View oView)
	{
		btn_connect_or_forget = (Button) oView.findViewById(R.id.connect_orforget);
		((TextView) oView.findViewById(R.id.tv_name)).setText(sTitle);
		((TextView) oView.findViewById(R.id.tv_summary)).setVisibility(View.GONE);
		// A value of 0 means no circle, so the title drawable is shown alone. Any other value is
		// used as the drawable id of a background layer.
		if (nCircleIcon == 0)
		{
			((ImageView) oView.findViewById(R.id.im_level)).setImageResource(nTitleImageRes);
		}
		else
		{
			Resources r = getResources();
			
			int iconBoundsSize = r.getDimensionPixelSize(R.dimen.listview_icon_bounds);
			
			// circle background with the title icon inset on top of it
		    Drawable[] layers = new Drawable[2];
		    layers[0] = r.getDrawable(nCircleIcon);
		    layers[1] = r.getDrawable(nTitleImageRes);
			LayerDrawable layerDrawable = new LayerDrawable(layers);
		    // The title icon in layer 1 is inset by the same amount on all four sides. For
		    // example, a 48 px circle with an 8 px bound leaves a 32 px square for the icon.
		    layerDrawable.setLayerInset(1, iconBoundsSize, iconBoundsSize, iconBoundsSize, iconBoundsSize);
			((ImageView) oView.findViewById(R.id.im_level)).setImageDrawable(layerDrawable);
		}
		
		oView.findViewById(R.id.connect_orforget).setOnClickListener(oCommonListener);
		
		// Each pass overwrites the button's text and tag, so the button ends up showing the last
		// id in aMenuText, and that id is what oCommonListener reports.
		for (int resid : aMenuText)
		{
			btn_connect_or_forget.setText(resid);
			btn_connect_or_forget.setTag(resid);
		}

		oView.findViewById(R.id.btn_cancel).setOnClickListener(oCancelListener);
	}
	

	private Button btn_connect_or_forget;

	private View.OnClickListener oCommonListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			Intent oResIntent = new Intent();
			oResIntent.putExtra("menu_res", (Integer) v.getTag());
			if (getActivity() instanceof NetworksActivity)
			{
				((NetworksActivity) getActivity()).setMenuResult((Integer) v.getTag());
			}
			dismiss();
		}
	};

	private View.OnClickListener oCancelListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			dismiss();
		}
	};

}
