package com.ixmeno.lib.wifi.service.units;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import com.ixmeno.lib.exchange.common.Log;
import com.ixmeno.lib.service.ServiceConstants.ENetworkState;
import com.ixmeno.lib.service.ServiceConstants.EWifiState;
import com.ixmeno.lib.wifi.items.Network;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Turns WifiManager's broadcasts (Wi-Fi state, network state, scan results) into callbacks.
 * Every owner (the service plugin, the networks list, the map) gets its own unit with its own
 * receiver, so one owner's destroy() leaves the others' callbacks alone. Callbacks run on the
 * main thread.
 */
public class WifiStateUnit
{
	public interface WifiStateCallback
	{
		void OnStateChanged(EWifiState eState);

		void OnNetworkStateChanged(String sSSID, String sBSSID, ENetworkState eState, int nRSSI);
	}

	public interface WifiScanResultCallback
	{
		void OnGetScanResult(HashSet<Network> aNetworks);
	}

	private final Context oContext;
	private final CopyOnWriteArrayList<WifiStateCallback> aStateCallbacks = new CopyOnWriteArrayList<WifiStateCallback>();
	private final CopyOnWriteArrayList<WifiScanResultCallback> aScanCallbacks = new CopyOnWriteArrayList<WifiScanResultCallback>();
	private BroadcastReceiver oReceiver;
	private EWifiState eLastState;

	public static WifiStateUnit getInstance(Context oContext)
	{
		return new WifiStateUnit(oContext.getApplicationContext());
	}

	private WifiStateUnit(Context oContext)
	{
		this.oContext = oContext;
	}

	/**
	 * Asks the system for a scan; the results come to the scan callbacks. Nothing happens while
	 * Wi-Fi is off.
	 */
	@SuppressWarnings("deprecation")
	public static void rescan(Context oContext)
	{
		WifiManager oWifi = getWifiManager(oContext);
		if (oWifi != null && oWifi.isWifiEnabled())
		{
			boolean bStarted = oWifi.startScan();
			Log.d("wifi rescan started: " + bStarted);
		}
	}

	/**
	 * @return WS_OFF while Wi-Fi is not enabled, WS_CONNECTED once the supplicant completed a
	 *         connection, WS_SEARCH otherwise
	 */
	public static EWifiState getWifiState(Context oContext)
	{
		WifiManager oWifi = getWifiManager(oContext);
		if (oWifi == null || !oWifi.isWifiEnabled())
			return EWifiState.WS_OFF;
		WifiInfo oInfo = oWifi.getConnectionInfo();
		if (oInfo != null && oInfo.getSupplicantState() == SupplicantState.COMPLETED)
			return EWifiState.WS_CONNECTED;
		return EWifiState.WS_SEARCH;
	}

	public void addCallback(WifiStateCallback oCallback)
	{
		if (oCallback != null && aStateCallbacks.addIfAbsent(oCallback))
			registerReceiver();
	}

	public void addCallback(WifiScanResultCallback oCallback)
	{
		if (oCallback != null && aScanCallbacks.addIfAbsent(oCallback))
			registerReceiver();
	}

	/**
	 * Drops this unit's callbacks and receiver. Adding a callback later registers it again.
	 */
	public synchronized void destroy()
	{
		aStateCallbacks.clear();
		aScanCallbacks.clear();
		if (oReceiver != null)
		{
			try
			{
				oContext.unregisterReceiver(oReceiver);
			}
			catch (IllegalArgumentException e)
			{
				Log.e("wifi receiver was not registered");
			}
			oReceiver = null;
		}
		eLastState = null;
	}

	private synchronized void registerReceiver()
	{
		if (oReceiver != null)
			return;
		oReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent)
			{
				onWifiBroadcast(intent);
			}
		};
		IntentFilter oFilter = new IntentFilter();
		oFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		oFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		oFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
		oContext.registerReceiver(oReceiver, oFilter);
	}

	private void onWifiBroadcast(Intent oIntent)
	{
		String sAction = oIntent.getAction();
		if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(sAction))
		{
			for (WifiScanResultCallback oCallback : aScanCallbacks)
				oCallback.OnGetScanResult(readScanResults());
			return;
		}

		if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(sAction))
		{
			NetworkInfo oNetInfo = oIntent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
			WifiInfo oInfo = getWifiManager(oContext).getConnectionInfo();
			String sBSSID = oIntent.getStringExtra(WifiManager.EXTRA_BSSID);
			if (sBSSID == null && oInfo != null)
				sBSSID = oInfo.getBSSID();
			String sSSID = (oInfo == null || oInfo.getSSID() == null) ? null
					: oInfo.getSSID().replaceAll("\"", "");
			int nRSSI = oInfo == null ? Network.NO_LEVEL : oInfo.getRssi();
			ENetworkState eState = (oNetInfo != null && oNetInfo.isConnected())
					? ENetworkState.NS_CONNECTED : ENetworkState.NS_NOT_CONNECTED;
			for (WifiStateCallback oCallback : aStateCallbacks)
				oCallback.OnNetworkStateChanged(sSSID, sBSSID, eState, nRSSI);
		}

		// Both Wi-Fi and network state changes may change the overall state; only a change is
		// reported.
		EWifiState eState = getWifiState(oContext);
		if (eState != eLastState)
		{
			eLastState = eState;
			for (WifiStateCallback oCallback : aStateCallbacks)
				oCallback.OnStateChanged(eState);
		}
	}

	/**
	 * One network per SSID with all its BSSIDs; hidden networks (no SSID) are left out. The one
	 * the connection is on is marked connected.
	 */
	private HashSet<Network> readScanResults()
	{
		HashSet<Network> aRes = new HashSet<Network>();
		WifiManager oWifi = getWifiManager(oContext);
		List<ScanResult> aResults = oWifi.getScanResults();
		if (aResults == null)
			return aRes;

		HashMap<String, Network> aBySSID = new HashMap<String, Network>();
		for (ScanResult oResult : aResults)
		{
			if (TextUtils.isEmpty(oResult.SSID))
				continue;
			Network oNet = aBySSID.get(oResult.SSID);
			if (oNet == null)
				aBySSID.put(oResult.SSID, new Network(oResult));
			else
				oNet.addScanResult(oResult);
		}

		WifiInfo oInfo = oWifi.getConnectionInfo();
		boolean bConnected = oInfo != null && oInfo.getSupplicantState() == SupplicantState.COMPLETED;
		for (Network oNet : aBySSID.values())
		{
			if (bConnected && oNet.containsBSSID(oInfo.getBSSID()))
				oNet.setStatus(ENetworkState.NS_CONNECTED);
			aRes.add(oNet);
		}
		return aRes;
	}

	private static WifiManager getWifiManager(Context oContext)
	{
		return (WifiManager) oContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	}
}
