/*
 * Drives IxmenoWifiService and its parts under Robolectric, against a StandInServer on a local
 * port. setUp points SERVERS.sBaseUrl at that server and marks the three cleanups as just done.
 * tearDown destroys the service, the network cache and the database singletons, so the next test
 * gets new instances. Wi-Fi state comes from the shadow WifiManager, and results reach the test
 * through local broadcasts. await keeps idling the main looper until a condition holds or 10 s
 * pass.
 */
package com.ixmeno.lib.wifi.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.ixmeno.lib.exchange.common.Dates;
import com.ixmeno.lib.exchange.common.SERVERS;
import com.ixmeno.lib.utils.SimpleDataCommon;
import com.ixmeno.lib.wifi.items.Network;
import com.ixmeno.lib.wifi.items.NetworkCache;
import com.ixmeno.lib.wifi.service.WifiSheduler.EWifiShedulerEvent;
import com.ixmeno.lib.wifi.service.units.CheckConnectionUnit;
import com.ixmeno.lib.wifi.utils.DBNetworksInSystem;
import com.ixmeno.lib.wifi.utils.DbCountHotSpots;
import com.ixmeno.lib.wifi.utils.DbGeoOnlineCache;
import com.ixmeno.lib.wifi.utils.DbNetworkCache;
import com.ixmeno.lib.wifi.utils.SimpleDataWifi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import standin.StandInServer;

/** The background Wi-Fi service (scan → UI, connect, server exchange, cleaners, scheduler). */
@RunWith(RobolectricTestRunner.class)
public class WifiServiceTest {

	/**
	 * The cache lookups and the connect request name this network as "Cafe:" + CAFE.
	 */
	private static final String CAFE = "00:11:22:33:44:55";
	/**
	 * The L makes the product long: 40 * DAY is 3,456,000,000 ms, which is beyond the int range.
	 */
	private static final long DAY = 24L * 60 * 60 * 1000;

	private Application oApp;
	private StandInServer oServer;
	private ServiceController<IxmenoWifiService> oService;

	@Before
	public void setUp() {
		oApp = RuntimeEnvironment.getApplication();
		// The support LocalBroadcastManager is a static singleton that keeps the first test's context.
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		// Port 0 lets the server take any free port; getPort reports the port it actually got.
		oServer = StandInServer.start(0, oApp.getCacheDir());
		SERVERS.sBaseUrl = "http://127.0.0.1:" + oServer.getPort() + "/";
		// Only the exchange is due when the service starts.
		SimpleDataWifi oTimes = SimpleDataWifi.getInstance(oApp);
		long nNow = Dates.getTimeNow();
		oTimes.setLastCleanNetworkDb(nNow);
		oTimes.setLastCleanMapDb(nNow);
		oTimes.setLastCleanConfig(nNow);
	}

	@After
	public void tearDown() {
		// Null in tests that never create the service.
		if (oService != null)
			oService.destroy();
		// These singletons keep state between tests, so each one is destroyed here.
		NetworkCache.getInstance(oApp).destroy();
		oServer.stop();
		DBNetworksInSystem.destroy();
		DbNetworkCache.destroy();
		DbGeoOnlineCache.destroy();
		DbCountHotSpots.destroy();
	}

	@Test
	public void scanReachesUiAndConnectRequestConfiguresNetwork() throws Exception {
		// The exchange is marked as just done, so the scheduler does not start a server exchange
		// during this test.
		SimpleDataWifi.getInstance(oApp).setLastServerExchange(Dates.getTimeNow());
		WifiManager oWifi = wifiOn(cafe(),
				ShadowScanResult.newInstance("FreeSeoul", "66:77:88:99:aa:bb", "[ESS]", -70, 2437));
		final List<String> aVisible = new ArrayList<>();
		// Cleared on each broadcast, so the list holds only the networks of the latest one.
		LocalBroadcastManager.getInstance(oApp).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent i) {
				aVisible.clear();
				for (Bundle b : i.<Bundle>getParcelableArrayListExtra("networks"))
					aVisible.add(new Network(b).getSSID());
			}
		}, new IntentFilter("visible_networks"));

		startService();
		oApp.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		await(() -> aVisible.size() == 2);
		// Sorted so that the check does not depend on the order in which the broadcast lists
		// networks.
		Collections.sort(aVisible);
		assertEquals(Arrays.asList("Cafe", "FreeSeoul"), aVisible);

		Intent oConnect = new Intent("connect_network");
		oConnect.putExtra("type", "connect");
		// The ssid extra carries the network key: the SSID and BSSID joined by a colon.
		oConnect.putExtra("ssid", "Cafe:" + CAFE);
		oConnect.putExtra("password", "secret123");
		LocalBroadcastManager.getInstance(oApp).sendBroadcast(oConnect);
		shadowOf(Looper.getMainLooper()).idle();

		List<WifiConfiguration> aConfigs = oWifi.getConfiguredNetworks();
		assertEquals(1, aConfigs.size());
		// WifiConfiguration keeps an ASCII SSID and passphrase inside double quotes, hence the
		// escaped quotes.
		assertEquals("\"Cafe\"", aConfigs.get(0).SSID);
		assertEquals("\"secret123\"", aConfigs.get(0).preSharedKey);
		// getLastEnabledNetwork gives the id passed to enableNetwork, with its disableOthers flag
		// as the second value. The test expects the new configuration to be enabled with the
		// others disabled.
		assertEquals(aConfigs.get(0).networkId, (int) shadowOf(oWifi).getLastEnabledNetwork().first);
		assertTrue(shadowOf(oWifi).getLastEnabledNetwork().second);
		// Connecting must also record the network in DBNetworksInSystem.
		assertTrue(DBNetworksInSystem.getInstance(oApp).contains(NetworkCache.getInstance(oApp).getNetwork("Cafe:" + CAFE)));
	}

	@Test
	public void exchangeSendsNetworksToServer() throws Exception {
		NetworkCache oCache = NetworkCache.getInstance(oApp);
		Location oHere = new Location("test");
		oHere.setLatitude(37.57);
		oHere.setLongitude(126.98);
		// This location is what each posted network is expected to carry as lat.
		oCache.setTemporaryLocation(oHere);
		oCache.updateVisibleNetworks(new HashSet<>(Arrays.asList(
				new Network("Cafe", CAFE, Network.TYPE_PSK, -50),
				new Network("FreeSeoul", "66:77:88:99:aa:bb", Network.TYPE_OPEN, -70))));

		// The scheduler fires the due exchange when the service starts.
		oService = Robolectric.buildService(IxmenoWifiService.class).create();
		// Waits until an exchange time is stored, which the test takes to mean the exchange has
		// finished.
		await(() -> SimpleDataWifi.getInstance(oApp).getLastServerExchange() > 0);

		// Expects the saved uid to be 1 and every posted network to carry it as uid.
		assertEquals(1, SimpleDataCommon.getInstance(oApp).getUid());
		List<Map<String, Object>> aPosted = oServer.getNetworks();
		assertEquals(2, aPosted.size());
		for (Map<String, Object> oNet : aPosted) {
			assertEquals(1L, oNet.get("uid"));
			assertEquals(37.57, (Double) oNet.get("lat"), 1e-9);
		}
		// Networks that were sent must no longer wait for the next exchange.
		assertTrue(oCache.getNetworksForServerExchange().isEmpty());
	}

	@Test
	public void cleanersRemoveOnlyOldRows() throws Exception {
		long nNow = Dates.getTimeNow();
		// Called first so that the database file and its table exist before they are opened
		// directly below.
		DbNetworkCache.getInstance(oApp);
		SQLiteDatabase oNets = SQLiteDatabase.openDatabase(oApp.getDatabasePath("ixmeno_wifi_networks_cache.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
		// Expected result: the 40-day row with own 0 is removed, while the 40-day own row and the
		// 1-day row stay, leaving 2 of the 3 rows.
		insert(oNets, "table_networks", "network_key", "old:1", "ts", nNow - 40 * DAY, "own", 0);
		insert(oNets, "table_networks", "network_key", "own:1", "ts", nNow - 40 * DAY, "own", 1);
		insert(oNets, "table_networks", "network_key", "new:1", "ts", nNow - DAY, "own", 0);
		DbGeoOnlineCache.getInstance(oApp);
		SQLiteDatabase oSpots = SQLiteDatabase.openDatabase(oApp.getDatabasePath("ixmeno_wifi_spots_online.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
		// Square rows 8 and 6 days old; only the 8-day row is expected to go, leaving 1.
		insert(oSpots, "WIFI_SPOTS_ONLINE", "square", "14_1_1", "ts", nNow - 8 * DAY, "spots", "[]");
		insert(oSpots, "WIFI_SPOTS_ONLINE", "square", "14_1_2", "ts", nNow - 6 * DAY, "spots", "[]");

		Cleaners.cleanNetworkDb(oApp);
		Cleaners.cleanMapDb(oApp);
		// Polled rather than checked once, because the cleaners may finish after they return.
		await(() -> DatabaseUtils.queryNumEntries(oNets, "table_networks") == 2
				&& DatabaseUtils.queryNumEntries(oSpots, "WIFI_SPOTS_ONLINE") == 1);

		assertEquals(0, DatabaseUtils.queryNumEntries(oNets, "table_networks", "network_key = 'old:1'"));
		assertEquals(1, DatabaseUtils.queryNumEntries(oSpots, "WIFI_SPOTS_ONLINE", "square = '14_1_2'"));
		oNets.close();
		oSpots.close();
	}

	@Test
	public void shedulerFiresWhenDueAndNotBefore() {
		long nNow = Dates.getTimeNow();
		// The last exchange is at nNow, so the next one is due a PERIOD_SERVER_EXCHANGE later.
		SimpleDataWifi.getInstance(oApp).setLastServerExchange(nNow);
		final List<EWifiShedulerEvent> aFired = Collections.synchronizedList(new ArrayList<EWifiShedulerEvent>());
		WifiSheduler oSheduler = new WifiSheduler(oApp);
		oSheduler.setOnEventListener(aFired::add);

		// One second before the period ends, nothing may fire; one second after it ends, the
		// exchange event fires exactly once.
		oSheduler.check(nNow + WifiSheduler.PERIOD_SERVER_EXCHANGE - 1000);
		assertTrue(aFired.isEmpty());
		oSheduler.check(nNow + WifiSheduler.PERIOD_SERVER_EXCHANGE + 1000);
		assertEquals(Collections.singletonList(EWifiShedulerEvent.WST_SERVER_EXCHANGE), aFired);
		// not again until a period after it was fired
		oSheduler.check(nNow + WifiSheduler.PERIOD_SERVER_EXCHANGE + 2000);
		assertEquals(1, aFired.size());
		oSheduler.destroy();
	}

	@Test
	public void connectionCheckNeeds204() {
		Network oNet = new Network("Cafe", CAFE, Network.TYPE_PSK, -50);
		// Against the running server, the check must pass.
		assertTrue(CheckConnectionUnit.checkConnection(oApp, oNet).hasTrueConnection());
		SERVERS.sBaseUrl = "http://127.0.0.1:1/"; // nothing listens there
		assertFalse(CheckConnectionUnit.checkConnection(oApp, oNet).hasTrueConnection());
	}

	@Test
	public void configCleanRemovesStaleAppConfigAndKeepsTheOneInUse() throws Exception {
		long nNow = Dates.getTimeNow();
		SimpleDataWifi oTimes = SimpleDataWifi.getInstance(oApp);
		oTimes.setLastServerExchange(nNow);
		// The last clean is set one second more than PERIOD_CLEAN_CONFIG ago, so the config
		// cleanup is due when the service starts.
		oTimes.setLastCleanConfig(nNow - WifiSheduler.PERIOD_CLEAN_CONFIG - 1000);
		WifiManager oWifi = wifiOn();
		// two open networks the app configured, last connected and updated 25 hours ago
		Network oStale = storedOpenNetwork("Stale", "11:11:11:11:11:11", nNow - 25 * DAY / 24);
		Network oInUse = storedOpenNetwork("InUse", "22:22:22:22:22:22", nNow - 25 * DAY / 24);
		// Stale is only ENABLED, while InUse gets CURRENT, the status of the network the device is
		// on.
		setStatus(oWifi, WifiStateManager.addToConfig(oApp, oStale), WifiConfiguration.Status.ENABLED);
		int nInUse = WifiStateManager.addToConfig(oApp, oInUse);
		setStatus(oWifi, nInUse, WifiConfiguration.Status.CURRENT);
		DbNetworkCache.getInstance(oApp).writeNetworks(Arrays.asList(oStale, oInUse));

		oService = Robolectric.buildService(IxmenoWifiService.class).create();
		// The cleanup is expected to leave just one configuration.
		await(() -> oWifi.getConfiguredNetworks().size() == 1);

		// The survivor must be the current configuration, and only the stale network may leave
		// DBNetworksInSystem.
		assertEquals(nInUse, oWifi.getConfiguredNetworks().get(0).networkId);
		assertFalse(DBNetworksInSystem.getInstance(oApp).contains(oStale));
		assertTrue(DBNetworksInSystem.getInstance(oApp).contains(oInUse));
	}

	@Test
	public void disabledConfigOfNetworkInRangeIsEnabledAtNextScan() throws Exception {
		SimpleDataWifi.getInstance(oApp).setLastServerExchange(Dates.getTimeNow());
		WifiManager oWifi = wifiOn(cafe());
		WifiConfiguration oConfig = new Network("Cafe", CAFE, Network.TYPE_PSK, -50).getWifiConfig();
		// Disabled before it is added, so the system holds a disabled configuration for a network
		// that is in range.
		oConfig.status = WifiConfiguration.Status.DISABLED;
		int nId = oWifi.addNetwork(oConfig);

		startService();
		// searching: Wi-Fi is on and not connected
		oApp.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION));
		oApp.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		await(() -> shadowOf(oWifi).isNetworkEnabled(nId));
	}

	@Test
	public void passingCheckSurvivesNextScan() throws Exception {
		SimpleDataWifi.getInstance(oApp).setLastServerExchange(Dates.getTimeNow());
		WifiManager oWifi = wifiOn(cafe());
		WifiInfo oInfo = ShadowWifiInfo.newInstance();
		shadowOf(oInfo).setSSID("Cafe");
		shadowOf(oInfo).setBSSID(CAFE);
		// A COMPLETED supplicant state with matching SSID and BSSID reports the device as
		// associated with Cafe.
		shadowOf(oInfo).setSupplicantState(SupplicantState.COMPLETED);
		shadowOf(oWifi).setConnectionInfo(oInfo);
		final List<Network> aVisible = new ArrayList<>();
		// This receiver appends without clearing, so index 0 is from the first scan and index 1
		// from the second.
		LocalBroadcastManager.getInstance(oApp).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent i) {
				for (Bundle b : i.<Bundle>getParcelableArrayListExtra("networks"))
					aVisible.add(new Network(b));
			}
		}, new IntentFilter("visible_networks"));

		startService();
		oApp.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		await(() -> aVisible.size() == 1);
		Intent oConnected = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		oConnected.putExtra(WifiManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		oApp.sendBroadcast(oConnected);
		Network oCached = NetworkCache.getInstance(oApp).getNetwork("Cafe:" + CAFE);
		// The cached network must pass the check and leave the checking state before the next
		// scan.
		await(() -> oCached.hasTrueConnection() && !oCached.isChecking());

		oApp.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		await(() -> aVisible.size() == 2);
		// The copy from the second scan must keep the passed check.
		assertTrue(aVisible.get(1).hasTrueConnection());
	}

	/**
	 * Builds the JSON that Network.fromDB reads: an SSID, one BSSID in a list, and the same time
	 * for last connection and last update.
	 */
	private static Network storedOpenNetwork(String sSSID, String sBSSID, long nTime) throws Exception {
		return Network.fromDB(new JSONObject().put("ssid", sSSID).put("bssids", new JSONArray().put(sBSSID))
				.put("t_conn", nTime).put("t_upd", nTime).toString());
	}

	/**
	 * With no arguments, Wi-Fi still reports enabled but the scan list is empty.
	 */
	private WifiManager wifiOn(ScanResult... aInRange) {
		WifiManager oWifi = (WifiManager) oApp.getSystemService(Context.WIFI_SERVICE);
		oWifi.setWifiEnabled(true);
		shadowOf(oWifi).setScanResults(Arrays.asList(aInRange));
		return oWifi;
	}

	private static ScanResult cafe() {
		// WPA2-PSK capabilities, at -50 dBm on 2412 MHz.
		return ShadowScanResult.newInstance("Cafe", CAFE, "[WPA2-PSK-CCMP][ESS]", -50, 2412);
	}

	/** Sets the status the system gives a configuration. */
	private static void setStatus(WifiManager oWifi, int nId, int nStatus) {
		// The shadow's copy is changed and written back with updateNetwork, so later reads see the
		// new status.
		WifiConfiguration oConfig = shadowOf(oWifi).getWifiConfiguration(nId);
		oConfig.status = nStatus;
		oWifi.updateNetwork(oConfig);
	}

	/** Starts the service and waits until its Wi-Fi receiver is registered. */
	private void startService() throws Exception {
		// Calls create, then startCommand with flags 0 and start id 1.
		oService = Robolectric.buildService(IxmenoWifiService.class).create().startCommand(0, 1);
		Intent oScanned = new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
		// Scan broadcasts sent before the receiver is registered reach nobody, so the test waits
		// until it is registered.
		await(() -> !shadowOf(oApp).getReceiversForIntent(oScanned).isEmpty());
	}

	/**
	 * Arguments alternate column name and value, and every value is stored as text through
	 * String.valueOf. An odd count throws ArrayIndexOutOfBoundsException, and a failed insert
	 * returns -1, which fails the test.
	 */
	private static void insert(SQLiteDatabase db, String sTable, Object... aKeyValues) {
		ContentValues v = new ContentValues();
		for (int i = 0; i < aKeyValues.length; i += 2)
			v.put((String) aKeyValues[i], String.valueOf(aKeyValues[i + 1]));
		assertTrue(db.insert(sTable, null, v) != -1);
	}

	/** Runs the main looper and waits (up to 10 s) until the condition holds. */
	private static void await(Callable<Boolean> oCondition) throws Exception {
		// Each pass idles the main looper first and then tests the condition. The 20 ms sleeps
		// give other threads time, which makes roughly 500 passes before the assertion fails at 10
		// s.
		long nEnd = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (oCondition.call())
				return;
			assertTrue("timed out", System.currentTimeMillis() < nEnd);
			Thread.sleep(20);
		}
	}
}
