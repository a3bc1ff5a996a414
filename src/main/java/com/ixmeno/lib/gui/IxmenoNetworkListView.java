/*
 * A ListView that lists the Wi-Fi networks the device currently sees, followed by nearby networks
 * (points) from a nearest-networks service, each point with a distance and a compass arrow.
 * Broadcasts and service callbacks fill two sorted sets and raise change flags. A once-per-second
 * executor task checks those flags and posts adapter resets to the UI thread, which copy the sets
 * into the adapter's lists and redraw. The host must call onStart, onResume, onPause and onStop in
 * that order, because onStart builds the executor and receiver that onResume uses. A row tap opens
 * a menu fragment, and the choice returns through onMenuResult as connect, forget, map, review or
 * share actions.
 */
package com.ixmeno.lib.gui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixmeno.lib.exchange.common.Log;
import com.ixmeno.lib.gui.common.GrandActivityActionBar;
import com.ixmeno.lib.items.Item;
import com.ixmeno.lib.service.ServiceConstants;
import com.ixmeno.lib.wifi.items.ItemFactoryWifi;
import com.ixmeno.lib.wifi.items.ItemWifiNetwork;
import com.ixmeno.lib.wifi.items.Network;
import com.ixmeno.lib.wifi.items.NetworkVisUtils;
import com.ixmeno.lib.wifi.items.Point;
import com.ixmeno.lib.wifi.service.WifiStatePlugin;
import com.ixmeno.lib.wifi.service.units.GeoStateUnit;
import com.ixmeno.lib.wifi.service.units.NearestNetworksUnit;
import com.ixmeno.lib.wifi.service.units.OrientationStateUnit;
import com.ixmeno.lib.wifi.service.units.WifiStateUnit;
import com.ixmeno.wifi.gui.NetworksMenuFragment;
import com.ixmeno.wifi.gui.PasswordFragment;
import com.ixmeno.wifi.gui.map.MainMapActivity;
import com.ixmeno.wifi.gui.map.MyReviewActivity;
import com.ixmeno.wifi_new.R;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.TreeSet;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class IxmenoNetworkListView extends ListView
{
	/**
	 * Visible networks in display order, as NetworkLevelComparator puts them: connected first,
	 * then strongest signal. The broadcast receiver and the Wi-Fi callbacks write it while holding
	 * the set's own lock, and the refresh task reads the change flag under the same lock.
	 */
	private final TreeSet<ItemWifiNetwork> aVisibleNetworks = new TreeSet<ItemWifiNetwork>(
			new NetworkLevelComparator());
	/**
	 * Nearest points in ascending distance, filled by the nearest-networks callback and copied
	 * into the adapter by resetNearest.
	 */
	private final TreeSet<Point> aNearestNetworks = new TreeSet<Point>(
			new NetworkDistanceComparator());

	/**
	 * Raised by every writer of the matching set. The refresh task clears the flag with getAndSet,
	 * so all changes within one second lead to a single UI reset.
	 */
	private AtomicBoolean bVisiblesChanged = new AtomicBoolean(false);
	private AtomicBoolean bNearestChanged = new AtomicBoolean(false);
	/**
	 * Last compass accuracy reported by the orientation unit. -1 means nothing has been reported
	 * yet, and the accuracy check then shows no warning.
	 */
	private float nSensAccuracy = -1f;

	private static final String MENU_FRAGMENT = "menu_fragment";
	private static final String PASSWORD_FRAGMENT = "pass_fragment";

	private WifiStateUnit oWifiStateUnit;
	private WifiStateUnit.WifiStateCallback oWifiStateCallback;
	private WifiStateUnit.WifiScanResultCallback oWifiScanResultCallback;
	private volatile NearestNetworksUnit oNearestUnit;
	private NearestNetworksUnit.NearestNetworksCallback oNearestCallback;
	/**
	 * String resource for the empty view, where 0 means none has been chosen yet.
	 */
	private int nNoNetworksRes;

	private boolean bVisible = false;
	/**
	 * While true, the refresh task leaves the flags raised and pushes nothing to the adapter.
	 */
	private boolean bDontRefresh = false;

	private NetworksListAdapter oListAdapter;
	private TextView oEmptyView;

	private ScheduledFuture<?> oRefreshTask;
	private ScheduledFuture<?> oCheckLocTask;
	private ScheduledFuture<?> oCheckAccTask;

	/**
	 * Created in onStart with two threads; it runs the resume setup, the refresh task and the two
	 * geo check tasks, and is shut down in onStop.
	 */
	private ScheduledExecutorService oExecutor;
	private OrientationStateUnit oOrientUnit;
	private GeoStateUnit.GeoStateCallback oGeoStateCallback;
	private BroadcastReceiver oLocalReceiver;

	/**
	 * Pixel inset for the signal layer of a point's icon, read once in init from a dimension
	 * resource.
	 */
	private int iconBoundsSize;
	/**
	 * Item whose menu is open, kept from showAndProcessContextMenu until onMenuResult and saved
	 * across recreation so the choice still has a target.
	 */
	private Item oMenuForItem = null;

	private Location oLocation;
	private Context oContext;
	private OrientationStateUnit.OrientationStateCallback oOrientStateCallback;

	

	/**
	 * Each constructor keeps the context for later geo units, broadcasts and activity starts, then
	 * runs init.
	 */
	public IxmenoNetworkListView(final Context context)
	{
		super(context);
		this.oContext = context;
		init();
	}

	

	public IxmenoNetworkListView(final Context context, final AttributeSet attrs)
	{
		super(context, attrs);
		this.oContext = context;
		init();
	}

	

	public IxmenoNetworkListView(final Context context, final AttributeSet attrs, final int defStyle)
	{
		super(context, attrs, defStyle);
		this.oContext = context;
		init();
	}



	/**
	 * Colors are set up before any row is drawn, the list starts with an empty adapter, and a
	 * rescan is requested through the application context so scan results begin to arrive.
	 */
	private void init()
	{
		NetworkVisUtils.initColors(getResources());
		
		iconBoundsSize = getResources().getDimensionPixelSize(R.dimen.listview_icon_bounds);

		oListAdapter = new NetworksListAdapter();
		setAdapter(oListAdapter);
		WifiStateUnit.rescan(getContext().getApplicationContext());
	}



	/**
	 * A TextView empty view is remembered so setEmptyListStringRes can change its message later; a
	 * message chosen before the view arrived is applied here.
	 */
	@Override
	public void setEmptyView(View emptyView)
	{
		if (emptyView instanceof TextView)
		{
			oEmptyView = (TextView) emptyView;
			if (nNoNetworksRes != 0)
				oEmptyView.setText(nNoNetworksRes);
		}
		super.setEmptyView(emptyView);
	}



	/**
	 * Called from receiver and callback threads, so the text change is posted to the view. The
	 * field is read when the runnable runs, so the last value wins: setting no-Wi-Fi and then
	 * no-networks before the post runs shows no-networks twice.
	 */
	private void setEmptyListStringRes(int nRes)
	{
		nNoNetworksRes = nRes;
		if (oEmptyView != null)
		{
			oEmptyView.post(new Runnable() {
				@Override
				public void run()
				{
					if (nNoNetworksRes != 0)
						oEmptyView.setText(nNoNetworksRes);
				}
			});
		}
	}

	

	// ///////////////////////////////////////////////////////////////////////////////////////////
	// public interaction
	// ///////////////////////////////////////////////////////////////////////////////////////////
	public void saveState(Bundle outState)
	{
		// Only latitude and longitude are saved; restoreState rebuilds a Location with an empty
		// provider from them.
		if (oLocation != null)
		{
			outState.putDouble("na_geo_loc_lat", oLocation.getLatitude());
			outState.putDouble("na_geo_loc_lon", oLocation.getLongitude());
		}
		outState.putBundle("na_adapter", oListAdapter.getState());
		// Scroll state is the first visible row plus its top offset in pixels, both later fed to
		// setSelectionFromTop; an empty list saves an offset of 0.
		outState.putInt("na_list_position", getFirstVisiblePosition());
		View v = getChildAt(0);
		outState.putInt("na_list_top", (v == null) ? 0 : (v.getTop()));

		// The open menu item is saved so onMenuResult after recreation can still act on it.
		if (oMenuForItem != null)
		{
			outState.putBundle("na_menu_for_item", oMenuForItem.getState());
		}
	}

	

	/**
	 * If rebuilding the location fails, it is left null, and the location check task then shows
	 * its fetching toast.
	 */
	public void restoreState(final Bundle savedInstanceState)
	{
		if (savedInstanceState.containsKey("na_geo_loc_lat"))
		{
			try
			{
				oLocation = new Location("");
				oLocation.setLatitude(savedInstanceState.getDouble("na_geo_loc_lat"));
				oLocation.setLongitude(savedInstanceState.getDouble("na_geo_loc_lon"));
			}
			catch (Exception e)
			{
				oLocation = null;
			}
		}

		// The adapter is rebuilt inside a post so the swap happens on the UI thread. It replaces
		// the empty adapter from init, restores scrolling on Lollipop and later, and then requests
		// a redraw.
		if (savedInstanceState.containsKey("na_adapter"))
		{
			oEmptyView.post(new Runnable() {

				@Override
				public void run()
				{
					oListAdapter = new NetworksListAdapter();
					oListAdapter.setState(savedInstanceState.getBundle("na_adapter"));
					setAdapter(oListAdapter);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
					{
						setSelectionFromTop(
								savedInstanceState.getInt("na_list_position"),
								savedInstanceState.getInt("na_list_top"));
					}
					post(refreshListRunnable);
				}
			});
		}

		if (savedInstanceState.containsKey("na_menu_for_item"))
		{
			// The item is recreated from its saved bundle through the Wi-Fi item factory.
			oMenuForItem = ItemFactoryWifi.create(savedInstanceState
					.getBundle("na_menu_for_item"));
		}
	}

	

	/**
	 * The executor is recreated only when it is missing or shut down, so a stop-start cycle gets a
	 * fresh pool. The receiver is created here but registered in onResume, so onStart must run
	 * first.
	 */
	public void onStart()
	{
		Log.i("marten starting listview ");
		if (oExecutor == null || oExecutor.isShutdown() || oExecutor.isTerminated())
		{
			oExecutor = Executors.newScheduledThreadPool(2);
		}
		oLocalReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent)
			{
				// Replaces the whole visible set with the networks in the "networks" extra,
				// turning each Bundle into a Network and then an item. LocalBroadcastManager
				// delivers on the main thread, and the flag lets the refresh task push the change.
				// An empty list switches the empty message to no-networks.
				synchronized (aVisibleNetworks)
				{
					Log.d("marten visibles changing");
					aVisibleNetworks.clear();

					for (Parcelable oNetBundle : intent.getParcelableArrayListExtra("networks"))
					{

						Network oNet = new Network((Bundle) oNetBundle);
						Log.d("marten visibles - " + oNet.getKey());
						ItemWifiNetwork oInst = new ItemWifiNetwork(oNet);
						aVisibleNetworks.add(oInst);
					}
					Log.d("marten visibles changing: " + aVisibleNetworks.size());
					bVisiblesChanged.set(true);
					if (aVisibleNetworks.size() == 0)
						setEmptyListStringRes(R.string.networks_no_networks);
				}
			}
		};

	}



	/**
	 * The receiver is registered before the update request is broadcast, so a reply sent through
	 * the same local manager is not missed.
	 */
	public void onResume()
	{
		bVisible = true;
		Log.i("marten resuming listview");
		LocalBroadcastManager.getInstance(getContext()).registerReceiver(oLocalReceiver,
				new IntentFilter("visible_networks"));
		LocalBroadcastManager.getInstance(getContext()).sendBroadcast(
				new Intent(WifiStatePlugin.UPDATE_NEEDED_NETWORK_FILTER));

		// Setup runs on the executor, off the UI thread. The orientation and geo callbacks are
		// attached in a post only after prepareGeo has created them; attaching them earlier would
		// add null callbacks.
		oExecutor.submit(new Runnable() {

			@Override
			public void run()
			{
				initWifiStateListeners();
				initExchange();
				prepareGeo();
				post(new Runnable() {
					@Override
					public void run()
					{
						if (oOrientUnit != null)
							oOrientUnit.addCallback(oOrientStateCallback);
						GeoStateUnit.getInstance(oContext).addForcedCallback(
								oGeoStateCallback);
					}
				});

				// Runs every second after a one-second delay. Each flag is tested under its set's
				// lock, and resets go through the empty view's post, so the adapter lists change
				// only on the UI thread. For example, five scan updates within one second cause
				// one resetVisibles.
				oRefreshTask = oExecutor.scheduleAtFixedRate(
						new Runnable() {

							@Override
							public void run()
							{
								if (!bDontRefresh)
								{
									synchronized (aVisibleNetworks)
									{
										if (bVisiblesChanged.getAndSet(false))
										{
											Log.d("marten visibles changed. pushing them to UI.");
											oEmptyView.post(new Runnable() {

												@Override
												public void run()
												{
													oListAdapter.resetVisibles();
												}
											});
										}
									}

									synchronized (aNearestNetworks)
									{
										if (bNearestChanged.getAndSet(false))
										{
											Log.d("marten Nearest changed. pushing them to UI.");
											oEmptyView.post(new Runnable() {

												@Override
												public void run()
												{
													oListAdapter.resetNearest();
												}
											});
										}
									}
								}
							}
						}, 1, 1, TimeUnit.SECONDS);
			}
		});

	}



	/**
	 * Listeners are detached and the refresh task is cancelled without interrupting a pass already
	 * running; stopGeo cancels the check tasks. The executor itself stays alive until onStop.
	 */
	public void onPause()
	{
		bVisible = false;
		Log.i("pausing listview");

		stopWifiStateListeners();
		stopExchange();

		if (oRefreshTask != null)
			oRefreshTask.cancel(false);

		stopGeo();
	}



	/**
	 * After shutdown the pool accepts no new tasks; the next onStart builds a new one because
	 * isShutdown then returns true.
	 */
	public void onStop()
	{
		oExecutor.shutdown();
		Log.i("stopping listview");
	}

	

	// ////////////////////////////////////////////////////////////////////////////////////////
	// wifi state
	// ////////////////////////////////////////////////////////////////////////////////////////
	private void initWifiStateListeners()
	{
		// The unit is fetched once and reused across resumes, while new callbacks are created on
		// each resume.
		if (oWifiStateUnit == null)
		{
			oWifiStateUnit = WifiStateUnit.getInstance(getContext());
		}

		oWifiStateCallback = new WifiStateUnit.WifiStateCallback() {
			@Override
			public void OnStateChanged(ServiceConstants.EWifiState eState)
			{
				Log.d("marten got new wifi state: " + eState);
				// Wi-Fi off empties the visible list and switches the empty text to no-Wi-Fi; any
				// other state restores the no-networks text and asks for a rescan.
				if (eState == ServiceConstants.EWifiState.WS_OFF)
				{
					synchronized (aVisibleNetworks)
					{
						Log.d("visibles changing");
						setEmptyListStringRes(R.string.networks_no_wifi);
						aVisibleNetworks.clear();
						bVisiblesChanged.set(true);
					}
				}
				else
				{
					setEmptyListStringRes(R.string.networks_no_networks);
					WifiStateUnit.rescan(getContext().getApplicationContext());
				}
			}



			@Override
			public void OnNetworkStateChanged(String sSSID, String sBSSID,
					ServiceConstants.ENetworkState eStatus, int nRSSI)
			{
				// A status or signal change for one BSSID is applied to the first visible item
				// that contains it.
				synchronized (aVisibleNetworks)
				{
					for (ItemWifiNetwork oItem : aVisibleNetworks)
					{
						// Only the first item containing the BSSID is updated, then the loop stops.
						// It leaves the sorted set while its sort keys change.
						if (oItem.containsBSSID(sBSSID))
						{
							Log.d("marten state chagnges");
							// The break right after re-adding is required: continuing the for-each
							// loop after remove and add would make the TreeSet iterator throw
							// ConcurrentModificationException.
							aVisibleNetworks.remove(oItem);
							oItem.setStatus(eStatus);
							oItem.setSysLevel(nRSSI);
							aVisibleNetworks.add(oItem);
							bVisiblesChanged.set(true);
							break;
						}
					}
				}
			}
		};

		// Each scan result replaces the visible set with fresh items built from the scanned
		// networks.
		oWifiScanResultCallback = new WifiStateUnit.WifiScanResultCallback() {

			@Override
			public void OnGetScanResult(HashSet<Network> aNetworks)
			{
				aVisibleNetworks.clear();
				for (Network network : aNetworks)
				{
					ItemWifiNetwork item = new ItemWifiNetwork(network);
					Log.d("marten state scan results");
					aVisibleNetworks.add(item);
					bVisiblesChanged.set(true);
				}
			}
		};

		// Both callbacks go to the same unit; stopWifiStateListeners ends them by destroying that
		// unit.
		oWifiStateUnit.addCallback(oWifiStateCallback);
		oWifiStateUnit.addCallback(oWifiScanResultCallback);

	}



	/**
	 * The unit field is kept after destroy, so the next initWifiStateListeners reuses the same
	 * instance. The receiver registered in onResume is unregistered here.
	 */
	private void stopWifiStateListeners()
	{
		oWifiStateCallback = null;
		oWifiScanResultCallback = null;
		if (oWifiStateUnit != null)
			oWifiStateUnit.destroy();

		LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(oLocalReceiver);

	}

	

	// //////////////////////////////////////////////////////////////////////////////////////////
	// init exchange
	// //////////////////////////////////////////////////////////////////////////////////////////
	private void initExchange()
	{
		// The unit and its callback are created only while oNearestUnit is null; stopExchange
		// resets it, so each resume gets a fresh pair.
		if (oNearestUnit == null)
		{
			oNearestUnit = NearestNetworksUnit.getInstance(getContext().getApplicationContext(),
					20);

			oNearestCallback = new NearestNetworksUnit.NearestNetworksCallback() {

				@Override
				public void onChangeNearest()
				{
					// A null or empty result is ignored and the previous points stay. Positions
					// relative to the user are computed only when both location and orientation
					// are known; the azimuth falls back to 0 without an orientation unit.
					if (oNearestUnit != null)
					{
						Point[] aPoints = oNearestUnit.getNearestNetworks();
						if (aPoints != null && aPoints.length > 0)
						{
							synchronized (aNearestNetworks)
							{
								Log.d("nearest changing");
								aNearestNetworks.clear();

								final float fAzimuth = oOrientUnit == null ? 0f : oOrientUnit
										.getCurrentAzimuth();

								for (Point oPoint : aPoints)
								{
									if (oLocation != null && oOrientUnit != null)
										oPoint.calculateLocationFrom(oLocation, fAzimuth);
									aNearestNetworks.add(oPoint);
								}
								bNearestChanged.set(true);
							}
						}
					}
				}
			};
			oNearestUnit.addCallback(oNearestCallback);
		}
	}



	/**
	 * Clearing and flagging empties the nearest rows. Nulling the unit makes a late
	 * onChangeNearest do nothing and lets initExchange rebuild it.
	 */
	private void stopExchange()
	{
		aNearestNetworks.clear();
		bNearestChanged.set(true);
		oNearestCallback = null;
		oNearestUnit = null;
	}

	

	// //////////////////////////////////////////////////////////////////////////////////////////
	// stuff for geo-location, orientation and etc.
	// //////////////////////////////////////////////////////////////////////////////////////////
	private void prepareGeo()
	{
		// Orientation changes and location updates both recompute point bearings through
		// updateNearestPointData; a new location is also passed to the nearest unit together with
		// the executor.
		if (oOrientUnit == null)
			oOrientUnit = OrientationStateUnit.getInstance(getContext().getApplicationContext());

		oOrientStateCallback = new OrientationStateUnit.OrientationStateCallback() {

			@Override
			public void onChange()
			{
				updateNearestPointData();
			}



			@Override
			public void onAccuracyChanged(Sensor sensor, int accuracy)
			{
				// Stored as a float so the accuracy task can compare it against the -1 marker and
				// the SensorManager levels.
				nSensAccuracy = accuracy;
			}
		};

		oGeoStateCallback = new GeoStateUnit.GeoStateCallback() {
			@Override
			public void onUpdateStatus(String provider, int status, Bundle extras)
			{
			}



			@Override
			public void onUpdateLocation(Location location)
			{
				oLocation = location;
				if (oNearestUnit != null)
				{
					oNearestUnit.setLocation(oLocation, oExecutor);
				}
				updateNearestPointData();
			}
		};

		// First check after 3 s, then every 20 s. While no location is known, a long toast is
		// shown on the UI thread; nothing happens once the view is no longer visible.
		oCheckLocTask = oExecutor.scheduleAtFixedRate(new Runnable() {

			@Override
			public void run()
			{
				if (!bVisible)
					Log.d("activity id destroyed. Cancelling timer");
				else
				{

					if (oLocation == null)
					{
						Log.d("last known location is empty.");
						post(new Runnable() {

							@Override
							public void run()
							{
								Log.d("last known location is empty. showing toast.");

								Toast oToast = Toast.makeText(getContext(),
										R.string.location_fetching, Toast.LENGTH_LONG);
								oToast.setGravity(Gravity.BOTTOM, 0, 0);
								oToast.show();
							}
						});
					}
					else
						Log.d("last known location ok: " + oLocation);
				}
			}
		}, 3, 20, TimeUnit.SECONDS);

		// First check after 6 s, then every 10 s. A warning appears only when accuracy has been
		// reported and is below MEDIUM: accuracy 1 (LOW) shows it, while -1 or 2 do not.
		oCheckAccTask = oExecutor.scheduleAtFixedRate(new Runnable() {

			@Override
			public void run()
			{
				Log.d("oCheckAccTimer");
				if (!bVisible)
					Log.d("activity id destroyed. Cancelling timer");
				else
				{

					if (nSensAccuracy != -1f && nSensAccuracy < SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM)
					{
						Log.d("Sensor accuracy is LOW: " + nSensAccuracy);

						post(new Runnable() {

							@Override
							public void run()
							{
								Toast oToast = Toast.makeText(getContext(),
										R.string.compass_accuracy_low, Toast.LENGTH_LONG);
								oToast.setGravity(Gravity.CENTER, 0, 0);
								// The calibration image is inserted at index 0, so it appears
								// before the toast's text.
								LinearLayout oToastView = (LinearLayout) oToast.getView();
								ImageView oImage = new ImageView(getContext());
								oImage.setImageResource(R.drawable.compass_calibrate);
								// A plain text toast has no view of its own from Android 11 on.
								if (oToastView != null)
									oToastView.addView(oImage, 0);
								oToast.show();
							}
						});
					}
					else
						Log.d("Sensor accuracy is ok: " + nSensAccuracy);
				}

			}
		}, 6, 10, TimeUnit.SECONDS);
	}



	/**
	 * Cancels both checks, removes the forced geo callback and lets the orientation unit decide on
	 * its own teardown. The unit is then dropped, so prepareGeo fetches it again next time.
	 */
	private void stopGeo()
	{
		if (oCheckLocTask != null)
			oCheckLocTask.cancel(false);
		if (oCheckAccTask != null)
			oCheckAccTask.cancel(false);

		GeoStateUnit.getInstance(oContext).removeForcedCallback(oGeoStateCallback);
		oGeoStateCallback = null;
		oOrientStateCallback = null;
		if (oOrientUnit != null)
			oOrientUnit.checkForDestroy();
		oOrientUnit = null;
		aNearestNetworks.clear();
		System.gc();
	}
	
	

	/**
	 * Nothing is done until both a location and an orientation unit exist; this is called from
	 * sensor and geo callback threads.
	 */
	private void updateNearestPointData()
	{
		if (oLocation != null && oOrientUnit != null)
		{
			float fAzimuth = oOrientUnit.getCurrentAzimuth();
			oListAdapter.updateNearestPointData(oLocation, fAzimuth);
		}
	}

	

	// //////////////////////////////////////////////////////////////////////////////////////////
	// inner classes
	// //////////////////////////////////////////////////////////////////////////////////////////
	private class ViewHolder
	{
		/**
		 * Item last bound to this row; the click listener reads it to open the menu.
		 */
		public Object oItem;
		/**
		 * Last status drawn, null until the first bind, so the first network bind always sets the
		 * check mark and the text color.
		 */
		public ServiceConstants.ENetworkState eNetworkStatus;
		/**
		 * Type code of the last bound item, starting at 0. Visibility changes run only when this
		 * code changes, so reused rows skip redundant work.
		 */
		public int eType;

		private Matrix oArrowMatrix = new Matrix();
		private ImageView oItemIcon;
		private ImageView oItemArrow;
		private TextView oItemTitle;
		private TextView oItemDescription;
		private View oItemCheck;
		private TextView oItemDist;
		/**
		 * Arrow pivot, computed lazily from the arrow's size and recomputed while either value is
		 * 0, for example before layout has given the view a size.
		 */
		private int nX;
		private int nY;



		/**
		 * Child views are looked up once per inflated row and then reused on every rebind.
		 */
		public ViewHolder(View oConvertView)
		{
			oItemIcon = ((ImageView) oConvertView.findViewById(R.id.im_level));
			oItemArrow = ((ImageView) oConvertView.findViewById(R.id.im_arrow));
			oItemTitle = ((TextView) oConvertView.findViewById(R.id.tv_name));

			oItemDescription = ((TextView) oConvertView.findViewById(R.id.tv_summary));
			oItemCheck = oConvertView.findViewById(R.id.im_connected);
			oItemDist = ((TextView) oConvertView.findViewById(R.id.tv_dist));

			eNetworkStatus = null;
			eType = 0;
		}



		/**
		 * Updates shown data to new one
		 * @param oNewItem - item which data to shown
		 */
		public void  updateBy(Object oNewItem)
		{
			// A null item, which getItem returns for a bad position, leaves the row showing its
			// previous content.
			if (oNewItem != null)
			{
				if (oNewItem instanceof ItemWifiNetwork)
				{
					ItemWifiNetwork oNetworkItem = (ItemWifiNetwork)oNewItem;
					oItemIcon.setImageResource(NetworkVisUtils.getSignalDrawableRes(oNetworkItem));
					oItemTitle.setText(oNetworkItem.getName());
					oItemDescription.setText(NetworkVisUtils.getDescriptionRes(oNetworkItem));
					// The check mark and the description color change only when the status differs
					// from the last one drawn.
					if (oNetworkItem.getStatus() != eNetworkStatus)
					{
						eNetworkStatus = oNetworkItem.getStatus();
						oItemCheck.setVisibility(eNetworkStatus == ServiceConstants.ENetworkState.NS_CONNECTED ? View.VISIBLE : View.GONE);
						oItemDescription.setTextColor(NetworkVisUtils.getStatusColor(eNetworkStatus));
					}
					// Item.TYPE_NETWORK and Item.TYPE_POINT are the type codes that
					// showAndProcessContextMenu checks.
					// eType remembers what a reused row last showed, so visibility is toggled only
					// when the kind of row changes.
					if (eType != Item.TYPE_NETWORK)
					{
						oItemArrow.setVisibility(View.GONE);
						oItemDist.setVisibility(View.GONE);
						eType = Item.TYPE_NETWORK;
					}
					oItem = oNewItem;
				}
				else if (oNewItem instanceof Point)
				{
					// A point's icon stacks a background layer and a signal layer, with the signal
					// inset by iconBoundsSize on every side so the background frames it.
					Point oPoint = (Point) oNewItem;
					Resources r = getResources();
					Drawable[] layers = new Drawable[2];
					layers[0] = r.getDrawable(NetworkVisUtils.getSignalBackDrawableRes(oPoint));
					layers[1] = r.getDrawable(NetworkVisUtils.getSignalDrawableRes(oPoint));
					LayerDrawable layerDrawable = new LayerDrawable(layers);
					layerDrawable.setLayerInset(1, iconBoundsSize, iconBoundsSize, iconBoundsSize, iconBoundsSize);
					oItemIcon.setImageDrawable(layerDrawable);
					oItemTitle.setText(oPoint.getName());

					oItemDescription.setText(NetworkVisUtils.getDescriptionRes(oPoint));
					// Points are always drawn as not connected.
					eNetworkStatus = ServiceConstants.ENetworkState.NS_NOT_CONNECTED;

					oItemDist.setText(oPoint.sDist);
					if (eType != Item.TYPE_POINT)
					{
						oItemDescription.setTextColor(NetworkVisUtils.getStatusColor(eNetworkStatus));
						oItemCheck.setVisibility(View.GONE);
						oItemArrow.setVisibility(View.VISIBLE);
						oItemDist.setVisibility(View.VISIBLE);
						eType = Item.TYPE_POINT;
					}
					oItem = oNewItem;
					refreshArrow();
				}
			}
		}
		
		
		/**
		 * rotates the arrow which shows direction to current point in nearest networks
		 */
		public void refreshArrow()
		{
			// Rotates the arrow by the negative of the point's angle around its center. For a
			// 48x48 arrow and fAngle 90, the pivot is (24,24) and the rotation is -90 degrees.
			// oItem must be a Point here.
			if (nX == 0 || nY == 0)
			{
				nX = oItemArrow.getWidth() / 2;
				nY = oItemArrow.getHeight() / 2;
			}
			oArrowMatrix.reset();
			oArrowMatrix.setRotate(-((Point) oItem).fAngle, nX, nY);
			oItemArrow.setImageMatrix(oArrowMatrix);		

		}
		
		
	}



	/**
	 * Comparator for items of network listView
	 */
	public class NetworkLevelComparator implements Comparator<ItemWifiNetwork>
	{
		/**
		 * Higher level sorts first, and a connected network gets a 200 bonus. Example: lhs at -70
		 * and connected, rhs at -50 and not connected gives -50+70+0-200 = -180, so lhs comes
		 * first. Either side null returns 0.
		 */
		@Override
		public int compare(ItemWifiNetwork lhs, ItemWifiNetwork rhs)
		{
			int nResult = 0;
			if (lhs != null && rhs != null)
			{
				int nLevel1 = lhs.getSysLevel();
				int nLevel2 = rhs.getSysLevel();
				nResult = nLevel2 - nLevel1
						+ (rhs.getStatus() == ServiceConstants.ENetworkState.NS_CONNECTED ? 200 : 0)
						- (lhs.getStatus() == ServiceConstants.ENetworkState.NS_CONNECTED ? 200 : 0);
				// Equal ranks fall back to the key, so the sorted set keeps both networks.
				if (nResult == 0) nResult = lhs.getKey().compareTo(rhs.getKey());
			}
			return nResult;
		}
	}



	/**
	 * Comparator for list of nearest networks in exchange
	 */
	public class NetworkDistanceComparator implements Comparator<Point>
	{
		@Override
		public int compare(Point lhs, Point rhs)
		{
			// Ascending by distance: fDist 120 against 80 gives a positive result, so the 80 m
			// point is listed first.
			int nResult = (lhs != null && rhs != null) ? Float.compare(lhs.fDist, rhs.fDist) : 0;
			// Equal distances fall back to the key, so the sorted set keeps both points.
			if (nResult == 0 && lhs != null && rhs != null) nResult = lhs.getKey().compareTo(rhs.getKey());
			return nResult;
		}
	}



	/**
	 * Adapter for getting data from networks/points in two arraylists
	 */
	public class NetworksListAdapter extends BaseAdapter
	{
		/**
		 * Snapshots bound to the list. Visible networks fill rows 0 to nShownCount-1, and points
		 * follow after them.
		 */
		private volatile ArrayList<ItemWifiNetwork> oShownVisibles;
		private final ArrayList<Point> oShownNearest;
		private volatile int nShownCount;



		public NetworksListAdapter()
		{
			nShownCount = 0;
			oShownVisibles = new ArrayList<ItemWifiNetwork>();
			oShownNearest = new ArrayList<Point>();
		}



		/**
		 * Runs on the UI thread through the refresh task's post; items are copied in the set's
		 * sort order before the redraw is requested.
		 */
		public void resetVisibles()
		{
			oShownVisibles.clear();
			oShownVisibles.addAll(aVisibleNetworks);
			nShownCount = oShownVisibles.size();
			Log.d("notified visibles: " + nShownCount);
			for (ItemWifiNetwork oNet : oShownVisibles)
				Log.v("marten visibles: -- " + oNet.getKey());
			post(refreshListRunnable);
		}



		/**
		 * The copy is made under the list's own lock because updateNearestPointData walks the same
		 * list from sensor and geo threads.
		 */
		public void resetNearest()
		{
			synchronized (oShownNearest)
			{
				oShownNearest.clear();
				oShownNearest.addAll(aNearestNetworks);
			}
			Log.d("marten notified nearest");
			for (Point oNet : oShownNearest)
				Log.v("marten nearest: -- " + oNet.getKey());
			post(refreshListRunnable);
		}



		/**
		 * Updates data of points when location or azimuth is changed
		 * @param oLocation - new location
		 * @param fAzimuth - new azimuth
		 */
		public void updateNearestPointData(Location oLocation, float fAzimuth)
		{
			// Recomputes every shown point, then posts an arrow refresh for each on-screen row
			// showing a point. The type is checked again inside the post because the row may be
			// rebound in between. An error on one row is printed and the loop continues.
			synchronized (oShownNearest)
			{
				for (Point oPoint : oShownNearest)
				{
					oPoint.calculateLocationFrom(oLocation, fAzimuth);
				}
				for (int i = 0; i < getChildCount(); i++)
				{
					try
					{
						final View oItemView = getChildAt(i);
						final ViewHolder oItemTag = (ViewHolder) oItemView.getTag();
						if (oItemTag.eType == Item.TYPE_POINT)
						{
							oItemView.post(new Runnable() {
								@Override
								public void run()
								{
									ViewHolder oItemTag = (ViewHolder) oItemView.getTag();
									if (oItemTag.eType == Item.TYPE_POINT)
									{
										oItemTag.refreshArrow();
									}
								}
							});

						}
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			}
		}



		/**
		 * Each shown item is saved as its own Bundle in the "visibles" and "nearest" lists;
		 * setState reads the same keys.
		 */
		public Bundle getState()
		{
			Bundle oRes = new Bundle();
			ArrayList<Bundle> oItemsVisibles = new ArrayList<Bundle>();
			for (int i = 0; i < oShownVisibles.size(); i++)
			{
				oItemsVisibles.add(oShownVisibles.get(i).getState());
			}
			oRes.putParcelableArrayList("visibles", oItemsVisibles);

			ArrayList<Bundle> oItemsNearest = new ArrayList<Bundle>();
			for (int i = 0; i < oShownNearest.size(); i++)
			{
				oItemsNearest.add(oShownNearest.get(i).getState());
			}
			oRes.putParcelableArrayList("nearest", oItemsNearest);
			return oRes;
		}



		/**
		 * Appends to the existing lists, so it is used on a newly constructed adapter, as
		 * restoreState does.
		 */
		public void setState(Bundle oState)
		{
			ArrayList<Bundle> oItemsVisibles = oState.getParcelableArrayList("visibles");
			if (oItemsVisibles != null)
			{
				for (int i = 0; i < oItemsVisibles.size(); i++)
				{
					ItemWifiNetwork oItem = new ItemWifiNetwork(oItemsVisibles.get(i));
					oShownVisibles.add(oItem);
				}
				nShownCount = oShownVisibles.size();
			}

			ArrayList<Bundle> oItemsNearest = oState.getParcelableArrayList("nearest");
			if (oItemsNearest != null)
			{
				for (int i = 0; i < oItemsNearest.size(); i++)
				{
					Point oItem = new Point(oItemsNearest.get(i));
					oShownNearest.add(oItem);
				}
			}
		}


		@Override
		public int getCount()
		{
			// Rows are the visible networks followed by the points: for example, 3 networks and 2
			// points give 5 rows.
			return nShownCount + oShownNearest.size();
		}



		@Override
		public Object getItem(int position)
		{
			Item item = null;
			try
			{
				// With nShownCount 3, position 4 maps to oShownNearest.get(1). An out-of-range
				// index is printed and null is returned.
				item = position < nShownCount ?
						oShownVisibles.get(position) :
						oShownNearest.get(position - nShownCount);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			return item;
		}



		@Override
		public long getItemId(int position)
		{
			// The row position serves as the id, so ids are not stable across data changes.
			return position;
		}



		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// A recycled row keeps its holder and the shared click listener; only a newly inflated
			// row gets them.
			if (convertView == null)
			{
				convertView = LayoutInflater.from(getContext()).inflate(
						R.layout.item_network_list, null);
				convertView.setTag(new ViewHolder(convertView));
				convertView.setOnClickListener(oItemNetworkClickListener);
			}
			((ViewHolder) convertView.getTag()).updateBy(getItem(position));
			return convertView;
		}
	}

	

	/**
	 * Opens the menu for whatever item the tapped row's holder last bound.
	 */
	private View.OnClickListener oItemNetworkClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v)
		{
			ViewHolder oItemTag = (ViewHolder) v.getTag();
			showAndProcessContextMenu((Item) oItemTag.oItem);
		}
	};

	

	/**
	 * The item is recorded first. A connected network gets no menu; other networks get a connect
	 * entry, and points get an empty one. The cast requires the host context to be a
	 * GrandActivityActionBar.
	 */
	protected void showAndProcessContextMenu(Item oItem)
	{
		oMenuForItem = oItem;
		int[] aMenuText = {};
		if (oItem.getType() == Item.TYPE_NETWORK)
		{
			ItemWifiNetwork oItemWifi = (ItemWifiNetwork) oItem;
			if (oItemWifi.getStatus() == ServiceConstants.ENetworkState.NS_CONNECTED)
			{
				// no menu for the network we are already connected to
				return;
			}
			else if (oItemWifi.isOpen() || oItemWifi.isCommercial())
			{
				// Open or commercial networks get a single connect entry.
				aMenuText = new int[] {
					oItemWifi.getStatus() == ServiceConstants.ENetworkState.NS_CONNECTED ?
							R.string.null_text
							: R.string.networks_menu_connect,
				};
			}
			else
			{
					aMenuText = new int[] {
						oItemWifi.getStatus() == ServiceConstants.ENetworkState.NS_CONNECTED ?
								R.string.null_text
								: R.string.networks_menu_connect};
			}
		}
		else if (oItem.getType() == Item.TYPE_POINT)
		{
			aMenuText = new int[] {};
		}

		if (oItem.getType() == Item.TYPE_NETWORK)
		{
			ItemWifiNetwork oNetworkItem = (ItemWifiNetwork) oItem;
			// The network menu has no background icon (0) and shows the name and description.
			NetworksMenuFragment.newInstance(
					NetworkVisUtils.getSignalDrawableRes(oNetworkItem), 0,
					oNetworkItem.sName,
					NetworkVisUtils.getDescriptionRes(oNetworkItem),
					aMenuText).show(((GrandActivityActionBar) getContext()).getSupportFragmentManager(),
				MENU_FRAGMENT);

		}
		else if (oItem.getType() == Item.TYPE_POINT)
		{
			Point oPointItem = (Point) oItem;
			// The point menu uses the background drawable and the SSID from the point's id.
			NetworksMenuFragment.newInstance(
					NetworkVisUtils.getSignalDrawableRes(oPointItem),
					NetworkVisUtils.getSignalBackDrawableRes(oPointItem), 
					oPointItem.oID.sSSID,
					NetworkVisUtils.getDescriptionRes(oPointItem),
					aMenuText).show(((GrandActivityActionBar) getContext())
					.getSupportFragmentManager(), MENU_FRAGMENT);
		}
	}

	

	/**
	 * Sends the connect request with the entered password and private flag as a local broadcast to
	 * the Wi-Fi plugin's connect filter.
	 */
	public void onPasswordResult(String sNetKey, String sPassword, boolean bPrivate)
	{
		Intent intent = new Intent(WifiStatePlugin.CONNECT_NETWORK_FILTER);
		intent.putExtra(WifiStatePlugin.TAG_TYPE, WifiStatePlugin.TYPE_CONNECT);
		intent.putExtra(WifiStatePlugin.TAG_NET_KEY, sNetKey);
		intent.putExtra(WifiStatePlugin.TAG_PASSWORD, sPassword);
		intent.putExtra(WifiStatePlugin.TAG_PRIVATE, bPrivate);
		LocalBroadcastManager.getInstance(oContext.getApplicationContext()).sendBroadcast(intent);
	}

	

	/**
	 * nResult is the string resource of the chosen menu entry; 0 means nothing was chosen.
	 */
	public void onMenuResult(final int nResult)
	{
		if (nResult != 0)
		{
			if (nResult == R.string.networks_menu_forget)
			{// forget
				Intent intent = new Intent(WifiStatePlugin.CONNECT_NETWORK_FILTER);
				intent.putExtra(WifiStatePlugin.TAG_NET_KEY, oMenuForItem.getKey());
				intent.putExtra(WifiStatePlugin.TAG_TYPE, WifiStatePlugin.TYPE_FORGET);
				LocalBroadcastManager.getInstance(oContext.getApplicationContext()).sendBroadcast(
						intent);
			}
			else if (nResult == R.string.networks_menu_connect)
			{// connect
				Log.d("marten connect pressed");
				if (oMenuForItem == null)
					return;
				// Open networks, and networks with a saved password, connect directly; any other
				// network first asks for a password through PasswordFragment.
				if (((ItemWifiNetwork) oMenuForItem).isOpen())
				{
					Intent intent = new Intent(WifiStatePlugin.CONNECT_NETWORK_FILTER);
					intent.putExtra(WifiStatePlugin.TAG_NET_KEY, oMenuForItem.getKey());
					intent.putExtra(WifiStatePlugin.TAG_TYPE, WifiStatePlugin.TYPE_CONNECT);
					LocalBroadcastManager.getInstance(oContext.getApplicationContext())
							.sendBroadcast(intent);
				}
				else if (((ItemWifiNetwork) oMenuForItem).isPasswordPresent())
				{
					Intent intent = new Intent(WifiStatePlugin.CONNECT_NETWORK_FILTER);
					intent.putExtra(WifiStatePlugin.TAG_NET_KEY, oMenuForItem.getKey());
					intent.putExtra(WifiStatePlugin.TAG_TYPE, WifiStatePlugin.TYPE_CONNECT);
					LocalBroadcastManager.getInstance(oContext.getApplicationContext())
							.sendBroadcast(intent);
				}
				else
				{
					PasswordFragment.newInstance(oMenuForItem.getKey(), -1).show(
							((GrandActivityActionBar) getContext()).getSupportFragmentManager(),
							PASSWORD_FRAGMENT);
				}
			}
			else if (nResult == R.string.networks_menu_goto_map)
			{
				// A point passes its JSON so the map can center on it; a network asks the map to
				// use the user's own location.
				Intent oMapIntent = new Intent(getContext(), MainMapActivity.class);
				oMapIntent.putExtra("goto_network", oMenuForItem.getKey());
				if (oMenuForItem.getType() == Item.TYPE_POINT)
				{
					oMapIntent.putExtra("goto_location",
							((Point) oMenuForItem).getJson().toString());
				}
				else
				{
					oMapIntent.putExtra("goto_mylocation", true);
				}
				getContext().startActivity(oMapIntent);
			}
			else if (nResult == R.string.networks_menu_review)
			{
				// A point passes its JSON; a network passes its name and first BSSID.
				if (oMenuForItem instanceof Point)
				{
					Intent oIntent = new Intent(oContext, MyReviewActivity.class);
					oIntent.putExtra("current_point", ((Point)oMenuForItem).getJson().toString());
					oContext.startActivity(oIntent);
				}
				else {
					Intent oIntent = new Intent(oContext, MyReviewActivity.class);
					oIntent.putExtra("ssid", ((ItemWifiNetwork)oMenuForItem).sName);
					oIntent.putExtra("bssid", ((ItemWifiNetwork)oMenuForItem).aBSSID.get(0));
					oContext.startActivity(oIntent);
				}
			}
			else if (nResult == R.string.networks_menu_share)
			{
				PasswordFragment.newInstance(oMenuForItem.getKey(), 1).show(
						((GrandActivityActionBar) getContext()).getSupportFragmentManager(),
						PASSWORD_FRAGMENT);				
			}
		}
		// The item is cleared after every result, so a repeated call no longer has a target.
		oMenuForItem = null;
	}



	/**
	 * Posts a refresh of the list data to the UI thread
	 */
	private Runnable refreshListRunnable = new Runnable() {
		// The adapter posts this runnable to the list, and it posts again through the empty view
		// so notifyDataSetChanged runs on the UI thread.
		@Override
		public void run()
		{
			Log.d("notified");
			oEmptyView.post(new Runnable() {

				@Override
				public void run()
				{
					oListAdapter.notifyDataSetChanged();
				}
			});
		}
	};

}
