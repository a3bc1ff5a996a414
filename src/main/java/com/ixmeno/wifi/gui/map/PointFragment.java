/*
 * Shows the name and address of one map point in a panel over the map, slides that panel in and
 * out, and keeps the shown point across recreation. A caller passes a point to setCurrentPoint,
 * which shows or hides the panel and fills the two text views through initByPoint. On recreation,
 * onViewCreated hands init to the activity's executor, and setState rebuilds the saved point there
 * and fills the views back on the UI thread. The host activity is cast without a check to
 * IExecutorActivity and IReviewManagerActivity, so it must implement both.
 */
package com.ixmeno.wifi.gui.map;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixmeno.lib.exchange.common.Log;
import com.ixmeno.lib.gui.common.GrandGoogleAnalyticsFragment;
import com.ixmeno.lib.gui.common.IExecutorActivity;
import com.ixmeno.lib.gui.common.IReviewManagerActivity;
import com.ixmeno.lib.wifi.items.Point;
import com.ixmeno.wifi_new.R;

public class PointFragment extends GrandGoogleAnalyticsFragment {

	/**
	 * Written by initByPoint and read in onSaveInstanceState, both on the UI thread.
	 */
	private volatile Point oCurrentPoint;

	private TextView oTvName, oTvAddress;


	public PointFragment() {
		// Required empty public constructor
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         final Bundle savedInstanceState) {
		Log.d("ST: creating view for point fragment. savedInstanceState=" + savedInstanceState);

		View oRootView = inflater.inflate(R.layout.fragment_map_point_info_new, container, false);

		// consume clicks so they don't reach the map below
		oRootView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

			}
		});

		oTvName = (TextView) oRootView.findViewById(R.id.tv_ssid_pointfrag);
		oTvAddress = (TextView) oRootView.findViewById(R.id.tv_address_pointfrag);
		oRootView.findViewById(R.id.btn_reviews).setOnClickListener(onBtnClickListener);
		oRootView.findViewById(R.id.btn_route).setOnClickListener(onBtnClickListener);


		return oRootView;
	}

	/**
	 * The activity is cast to IExecutorActivity, so init runs on its worker thread instead of
	 * during view creation.
	 */
	@Override
	public void onViewCreated(View view, final Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		((IExecutorActivity) getActivity()).execute(new Runnable() {
			@Override
			public void run() {
				init(savedInstanceState);
			}
		});
	}


	protected void init(Bundle oState) {
		getView();
		if (oState != null) {
			setState(oState);
		}
	}

	public void fragOpenReviews() {
		((IReviewManagerActivity) getActivity()).openReviews();
	}

	private void setState(Bundle oState) {
		if (oState.containsKey("point")) {
			// Reads the bundle written under "point" by onSaveInstanceState. This runs on the
			// executor thread, so the views are filled on the UI thread.
			final Point oPoint = new Point(oState.getBundle("point"));
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					initByPoint(oPoint);
				}
			});
		}
	}

	@Override
	public void onSaveInstanceState(Bundle oState) {
		// With no point shown nothing is stored, and a later setState leaves the views as
		// inflated.
		if (oCurrentPoint != null) {
			oState.putBundle("point", oCurrentPoint.getState());
		}
		super.onSaveInstanceState(oState);
	}

	/**
	 * A null point hides the panel and, through initByPoint, clears oCurrentPoint so no point is
	 * saved; the text views keep their old text.
	 */
	public void setCurrentPoint(Point oPoint) {

		if (oPoint == null) {
			hide();
		} else {
			show();
		}
		initByPoint(oPoint);
	}

	private void initByPoint(Point oPoint) {
		// Before the fragment is attached nothing is stored, so a point set then is neither shown
		// nor saved.
		if (isAdded()) {
			oCurrentPoint = oPoint;

			if (oCurrentPoint != null) {
				Log.i("length not null");
				oTvName.setText(oPoint.getName());
				Log.d("marten adress is " + oPoint.sAddress);
				oTvAddress.setText(oPoint.sAddress);
			}
		}
	}

	/**
	 * commitAllowingStateLoss lets the transaction run even after the activity has saved its
	 * state, where commit would throw; the show may then be missing after a restore.
	 */
	public void show() {
		if (getFragmentManager() != null) {


			FragmentTransaction ft = getFragmentManager().beginTransaction();
			ft.setCustomAnimations(R.anim.slide_in_top, R.anim.slide_out_bottom
					, R.anim.slide_in_top, R.anim.slide_out_bottom);
			ft.setTransitionStyle(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
			ft.show(this).commitAllowingStateLoss();

			// Only a MainMapActivity host gets its floating buttons moved, and its info button is
			// given the panel's current height.
			if (getActivity() instanceof MainMapActivity){

				View oFragView = getView();

				((MainMapActivity) getActivity()).moveMyLocFabUp();

				((MainMapActivity) getActivity()).setupRoutesFabOnTheEdge();
				((MainMapActivity) getActivity()).showFabInfo(oFragView.getHeight());
			}
		}
	}


	public void hide() {
		if (getFragmentManager() != null) {
			getFragmentManager().beginTransaction().setTransitionStyle(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
					.hide(this).commitAllowingStateLoss();

			// Reverses what show does to the buttons of a MainMapActivity host.
			if (getActivity() instanceof MainMapActivity){
				((MainMapActivity) getActivity()).moveMyLocFabDown();
				((MainMapActivity) getActivity()).hideRoutesFab();
				((MainMapActivity) getActivity()).hideClearRoutesFab();
				((MainMapActivity) getActivity()).hideFabInfo();
			}
		}
	}


	/**
	 * Both buttons share this listener, which dispatches on the view id; any other id is ignored.
	 */
	private View.OnClickListener onBtnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.btn_reviews){
				((IReviewManagerActivity)getActivity()).openReviews();
			}else if (v.getId() == R.id.btn_route){
				((IReviewManagerActivity)getActivity()).openRoutes();
			}
		}
	};

}
