/*
 * Tests the networks screen under Robolectric with a faked Wi-Fi host. setUp connects the phone to
 * "Home" and records every "connect_network" local broadcast in aRequests. openWithScan sets the
 * scan results, builds NetworksActivity, waits until its scan receiver is registered, sends the
 * scan broadcast and waits for one row per scan result. tapAndConnect and dialog then drive the
 * row menu and the password dialog. waitFor polls conditions, because the list fills from its own
 * executor. tearDown ends the activity and destroys the geo cache singleton, so nothing carries
 * over to the next test.
 */
package com.ixmeno.wifi.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.ixmeno.lib.exchange.common.Files;
import com.ixmeno.lib.gui.IxmenoNetworkListView;
import com.ixmeno.lib.items.Item;
import com.ixmeno.lib.wifi.items.ItemWifiNetwork;
import com.ixmeno.lib.wifi.items.Point;
import com.ixmeno.lib.wifi.service.units.GeoStateUnit;
import com.ixmeno.lib.wifi.service.units.NearestNetworksUnit;
import com.ixmeno.lib.wifi.service.units.OrientationStateUnit;
import com.ixmeno.lib.wifi.utils.DbGeoArchiveCache;
import com.ixmeno.wifi_new.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

/** The networks screen (visible and nearest networks, connect). */
@RunWith(RobolectricTestRunner.class)
public class NetworksTest {

	/**
	 * These BSSIDs are combined with the SSIDs into row keys of the form "SSID:BSSID", for example
	 * "Cafe:22:22:22:22:22:22".
	 */
	private static final String HOME = "11:11:11:11:11:11";
	private static final String CAFE = "22:22:22:22:22:22";
	private static final String FREE = "33:33:33:33:33:33";

	private Application oApp;
	private WifiManager oWifi;
	private ActivityController<NetworksActivity> oController;
	/**
	 * Each test reads the connect requests collected here from the local broadcast.
	 */
	private final List<Intent> aRequests = new ArrayList<>();

	@Before
	public void setUp() {
		oApp = RuntimeEnvironment.getApplication();
		GeoStateUnit.getInstance(oApp).destroy(); // an earlier test's unit listens to its own host
		shadowOf(oApp).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		oWifi = (WifiManager) oApp.getSystemService(Context.WIFI_SERVICE);
		// Wi-Fi is enabled so the screen shows networks; wifiOffShowsItsText turns it off later.
		oWifi.setWifiEnabled(true);
		// Host: the phone is on "Home" (weaker than "Cafe").
		WifiInfo oInfo = ShadowWifiInfo.newInstance();
		// The SSID is set with quotes, in the form WifiInfo reports a named network.
		shadowOf(oInfo).setSSID("\"Home\"");
		shadowOf(oInfo).setBSSID(HOME);
		shadowOf(oInfo).setRssi(-75);
		// The COMPLETED supplicant state makes "Home" the current connection. The assertions later
		// expect its row first, even though its -75 signal is weaker than Cafe's -50.
		shadowOf(oInfo).setSupplicantState(SupplicantState.COMPLETED);
		shadowOf(oWifi).setConnectionInfo(oInfo);
		// Only intents with the "connect_network" action reach this receiver, so aRequests holds
		// nothing but connect requests.
		LocalBroadcastManager.getInstance(oApp).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent i) {
				aRequests.add(i);
			}
		}, new IntentFilter("connect_network"));
	}

	@After
	public void tearDown() {
		// Runs the activity down through pause, stop and destroy; the following idle runs anything
		// that shutdown posted to the main thread.
		if (oController != null)
			oController.pause().stop().destroy();
		idle();
		DbGeoArchiveCache.destroy();
	}

	@Test
	public void scanThenConnectSecuredNetworkWithPassword() {
		NetworksActivity oAct = openWithScan(scan("Home", HOME, "[WPA2-PSK-CCMP][ESS]", -75),
				scan("Cafe", CAFE, "[WPA2-PSK-CCMP][ESS]", -50));
		ListAdapter oAdapter = list(oAct).getAdapter();
		assertEquals(2, oAdapter.getCount());
		assertEquals("Home:" + HOME, ((Item) oAdapter.getItem(0)).getKey());
		assertEquals("Cafe:" + CAFE, ((Item) oAdapter.getItem(1)).getKey());

		// Row 1 is "Cafe", a WPA2 network, so connecting opens the password dialog instead of
		// sending a request right away.
		tapAndConnect(oAct, 1);
		DialogFragment oPass = dialog(oAct, "pass_fragment");
		((EditText) oPass.getDialog().findViewById(R.id.etPass)).setText("secret");
		oPass.getDialog().findViewById(R.id.butConnect).performClick();
		idle();

		// Exactly one request is sent. Its ssid extra is the row key, not the bare SSID, and it
		// carries the typed password.
		assertEquals(1, aRequests.size());
		Intent oReq = aRequests.get(0);
		assertEquals("connect", oReq.getStringExtra("type"));
		assertEquals("Cafe:" + CAFE, oReq.getStringExtra("ssid"));
		assertEquals("secret", oReq.getStringExtra("password"));
		assertTrue(oReq.getBooleanExtra("privateness", false));
	}

	@Test
	public void wifiOffShowsItsText() {
		NetworksActivity oAct = openWithScan(scan("Cafe", CAFE, "[WPA2-PSK-CCMP][ESS]", -50));
		// Turning Wi-Fi off alone does not update the screen: the state change is broadcast with
		// the DISABLED extra, and the list empties on its next refresh.
		oWifi.setWifiEnabled(false);
		oApp.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
				.putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED));
		final IxmenoNetworkListView oList = list(oAct);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return oList.getAdapter().getCount() == 0;
			}
		});
		assertEquals(oAct.getString(R.string.networks_no_wifi),
				((TextView) oAct.findViewById(R.id.tv_no_data)).getText().toString());
	}

	@Test
	public void emptyPasswordIsRefused() {
		NetworksActivity oAct = openWithScan(scan("Cafe", CAFE, "[WPA2-PSK-CCMP][ESS]", -50));
		tapAndConnect(oAct, 0);
		DialogFragment oPass = dialog(oAct, "pass_fragment");
		// Connect is clicked with the password field left empty.
		oPass.getDialog().findViewById(R.id.butConnect).performClick();
		idle();

		// The refusal shows as a toast. The dialog stays open and nothing is sent.
		assertEquals(oAct.getString(R.string.popup_header), ShadowToast.getTextOfLatestToast());
		assertTrue(oPass.getDialog().isShowing());
		assertTrue(aRequests.isEmpty());
	}

	@Test
	public void openNetworkConnectsWithoutDialog() {
		// The capabilities "[ESS]" name no security, so connecting sends the request at once, with
		// no dialog and no password extra.
		NetworksActivity oAct = openWithScan(scan("Free", FREE, "[ESS]", -60));
		tapAndConnect(oAct, 0);

		assertNull(oAct.getSupportFragmentManager().findFragmentByTag("pass_fragment"));
		assertEquals(1, aRequests.size());
		assertEquals("Free:" + FREE, aRequests.get(0).getStringExtra("ssid"));
		assertFalse(aRequests.get(0).hasExtra("password"));
	}

	@Test
	public void networksWithEqualSignalAreBothListed() {
		NetworksActivity oAct = openWithScan(scan("Cafe", CAFE, "[WPA2-PSK-CCMP][ESS]", -60),
				scan("Free", FREE, "[ESS]", -60));
		// Two networks with the same -60 signal both keep their rows; neither replaces the other.
		assertEquals(2, list(oAct).getAdapter().getCount());
	}

	@Test
	public void listIsRestoredAfterRecreation() {
		openWithScan(scan("Home", HOME, "[WPA2-PSK-CCMP][ESS]", -75),
				scan("Cafe", CAFE, "[WPA2-PSK-CCMP][ESS]", -50));
		// No new scan comes after recreation: the rows can only come from the saved state.
		shadowOf(oWifi).setScanResults(new ArrayList<ScanResult>());
		// recreate() destroys the activity and builds a new one from its saved instance state;
		// oController.get() returns the new instance.
		oController.recreate();
		idle();

		ListAdapter oAdapter = list(oController.get()).getAdapter();
		assertEquals(2, oAdapter.getCount());
		// The restored first row is still "Home", so the order survives the round trip.
		assertEquals("Home:" + HOME, ((ItemWifiNetwork) oAdapter.getItem(0)).getKey());
	}

	@Test
	public void nearestPointsAtTheSameDistanceAreBothListed() {
		putSpotsArchive();
		// Host: the phone is halfway between the City Hall and Deoksugung hotspots.
		Location oHere = new Location(LocationManager.GPS_PROVIDER);
		// The latitude and longitude are each the mean of the two hotspots' coordinates, placing
		// the phone midway between them.
		oHere.setLatitude((37.5663 + 37.565) / 2);
		oHere.setLongitude((126.9779 + 126.9745) / 2);
		LocationManager oLocations = (LocationManager) oApp.getSystemService(Context.LOCATION_SERVICE);
		// GPS is enabled before the screen opens. The simulated fix is sent only after the screen
		// has its scan rows.
		shadowOf(oLocations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		final IxmenoNetworkListView oList = list(openWithScan(scan("Cafe", CAFE, "[WPA2-PSK-CCMP][ESS]", -50)));
		shadowOf(oLocations).simulateLocation(oHere);
		// the row of Cafe, then each of the archive's nine hotspots
		waitFor(() -> oList.getAdapter().getCount() == 10);
	}

	@Test
	public void lowCompassAccuracyAsksForCalibration() {
		final NetworksActivity oAct = openWithScan(scan("Cafe", CAFE, "[WPA2-PSK-CCMP][ESS]", -50));
		// Host: the sensor reports low accuracy to the app's compass.
		OrientationStateUnit oCompass = OrientationStateUnit.getInstance(oApp);
		// The accuracy report comes with a null sensor. Only the LOW status value is passed to the
		// compass.
		oCompass.onAccuracyChanged(null, SensorManager.SENSOR_STATUS_ACCURACY_LOW);
		oCompass.checkForDestroy();
		waitFor(() -> oAct.getString(R.string.compass_accuracy_low).equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void nearestPointsAreTheNearestSortedByDistance() throws Exception {
		putSpotsArchive();
		Location oHere = new Location("");
		oHere.setLatitude(37.5665);
		oHere.setLongitude(126.9780);

		// Every single hotspot of the archive, by distance.
		final Map<String, Float> aDist = new HashMap<>();
		// Builds the expected answer directly from the archive. The "stat" row is skipped and
		// every other row's SPOTS JSON is parsed into Points.
		Cursor oCursor = DbGeoArchiveCache.getInstance().getReadCursor();
		while (oCursor.moveToNext()) {
			if ("stat".equals(oCursor.getString(oCursor.getColumnIndex("SQUARE"))))
				continue;
			JSONArray aArr = new JSONArray(oCursor.getString(oCursor.getColumnIndex("SPOTS")));
			for (int i = 0; i < aArr.length(); i++) {
				Point oPoint = new Point(aArr.getJSONObject(i));
				// Points of type PT_BULK are left out of the expected set.
				if (oPoint.eType == Point.EPointType.PT_BULK)
					continue;
				float[] aRes = new float[1];
				// fY is passed as the latitude and fX as the longitude. The result is the distance
				// in metres from the same position given to the unit.
				Location.distanceBetween(37.5665, 126.9780, oPoint.fY, oPoint.fX, aRes);
				// Keyed by point key, so a point found in more than one row is counted once, with
				// the distance from its last row.
				aDist.put(oPoint.getKey(), aRes[0]);
			}
		}
		oCursor.close();
		List<String> aExpected = new ArrayList<>(aDist.keySet());
		aExpected.sort((a, b) -> Float.compare(aDist.get(a), aDist.get(b)));
		// More than three hotspots are needed, so that picking the nearest three is a real
		// selection.
		assertTrue("the archive has enough hotspots", aExpected.size() > 3);

		// The unit is asked for the 3 nearest networks.
		NearestNetworksUnit oUnit = NearestNetworksUnit.getInstance(oApp, 3);
		final int[] aCalls = {0};
		oUnit.addCallback(() -> aCalls[0]++);
		// Passing the location makes the unit compute its answer; the callback count shows it
		// reported exactly once by the time the result is read.
		oUnit.setLocation(oHere, null);

		Point[] aNearest = oUnit.getNearestNetworks();
		assertEquals(1, aCalls[0]);
		String[] aKeys = new String[aNearest.length];
		for (int i = 0; i < aNearest.length; i++)
			aKeys[i] = aNearest[i].getKey();
		assertEquals(aExpected.subList(0, 3), Arrays.asList(aKeys));
		// Beyond matching the expected keys, the returned points must come in non-decreasing
		// distance order.
		assertTrue(aNearest[0].fDist <= aNearest[1].fDist && aNearest[1].fDist <= aNearest[2].fDist);
		DbGeoArchiveCache.destroy();
	}

	// ------------------------------------------------------------------------------------------

	/** The app's own first-start step puts the spots archive in place. */
	private void putSpotsArchive() {
		// Uses the app's own copy routine. onError throws an AssertionError, so a failed copy
		// fails the test instead of going unnoticed.
		Files.copyFileFromAssets(oApp, "maps/seoul.map_free_map.sql",
				DbGeoArchiveCache.getPath(oApp), new Files.OnStatus() {
					public void onStart() {}
					public void onProgress(long nPos, long nSize) {}
					public void onFinish() {}
					public void onError(String sReason) {
						throw new AssertionError(sReason);
					}
				});
		// The singleton is destroyed after the copy, so the next getInstance does not reuse a
		// cache opened before the file was in place.
		DbGeoArchiveCache.destroy();
	}

	private static ScanResult scan(String sSSID, String sBSSID, String sCaps, int nLevel) {
		// Every scan result is given the same frequency, 2412.
		return ShadowScanResult.newInstance(sSSID, sBSSID, sCaps, nLevel, 2412);
	}

	/** Opens the screen, then the system reports the scan once the list listens for it. */
	private NetworksActivity openWithScan(ScanResult... aScan) {
		// The scan results are set before the activity is built, so they are ready when the screen
		// reads them after the broadcast.
		shadowOf(oWifi).setScanResults(Arrays.asList(aScan));
		oController = Robolectric.buildActivity(NetworksActivity.class).setup();
		final NetworksActivity oAct = oController.get();
		// A broadcast sent before the list registers its receiver would reach no one, so the test
		// waits for the registration first.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(oApp).hasReceiverForIntent(
						new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
			}
		});
		oApp.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		final int nRows = aScan.length;
		// This wait expects exactly one row per scan result, which holds only when the scan has no
		// connected-network duplicate to merge.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list(oAct).getAdapter().getCount() == nRows;
			}
		});
		return oAct;
	}

	/** A tap on the row, then "Connect" in its menu. */
	private void tapAndConnect(NetworksActivity oAct, int nRow) {
		IxmenoNetworkListView oList = list(oAct);
		// The row's view is built fresh from the adapter and clicked, so the click listener the
		// adapter sets on the row is what runs.
		oList.getAdapter().getView(nRow, null, oList).performClick();
		idle();
		DialogFragment oMenu = dialog(oAct, "menu_fragment");
		// Connect shares its button with forget in the row menu.
		oMenu.getDialog().findViewById(R.id.connect_orforget).performClick();
		idle();
	}

	private static DialogFragment dialog(NetworksActivity oAct, String sTag) {
		DialogFragment oDialog = (DialogFragment) oAct.getSupportFragmentManager().findFragmentByTag(sTag);
		// Fails if no fragment has the tag, or if its dialog is not showing.
		assertTrue(sTag + " is shown", oDialog != null && oDialog.getDialog().isShowing());
		return oDialog;
	}

	private static IxmenoNetworkListView list(NetworksActivity oAct) {
		return (IxmenoNetworkListView) oAct.findViewById(R.id.list_networks);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The list works on its own executor (1 s refresh): waits for it while idling the UI. */
	private static void waitFor(Callable<Boolean> oCondition) {
		// The deadline is 8 s from the call. The condition is checked before any sleep, so a
		// condition that is already true returns at once.
		long nEnd = System.currentTimeMillis() + 8000;
		try {
			while (!oCondition.call()) {
				// A timeout fails through assertTrue. Its AssertionError is an Error, not an
				// Exception, so the catch below lets it through unchanged.
				assertTrue("timed out", System.currentTimeMillis() < nEnd);
				Thread.sleep(20);
				idle();
			}
		} catch (Exception e) {
			// Exceptions from the condition or from sleep are wrapped in an AssertionError, so
			// waitFor declares no checked exception.
			throw new AssertionError(e);
		}
	}
}
