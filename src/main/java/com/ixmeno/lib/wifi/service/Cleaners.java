/*
 * Runs three cleanup jobs on background threads: old rows in the network cache, old rows in the
 * geo cache, and stale Wi-Fi configurations the app added itself. Each job keeps its last thread
 * in its own AtomicReference. startThread launches a new thread only when that reference is empty
 * or its thread has ended, so repeated calls while a job runs are ignored. The Wi-Fi job matches
 * each saved configuration to a cached Network, then removes the configuration from the system and
 * from DBNetworksInSystem once it has gone unused past a time-to-live.
 */
package com.ixmeno.lib.wifi.service;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import com.ixmeno.lib.exchange.common.Log;
import com.ixmeno.lib.exchange.common.Dates;
import com.ixmeno.lib.wifi.items.Network;
import com.ixmeno.lib.wifi.service.units.NetworkNotificationsUnit;
import com.ixmeno.lib.wifi.utils.DBNetworksInSystem;
import com.ixmeno.lib.wifi.utils.DbGeoOnlineCache;
import com.ixmeno.lib.wifi.utils.DbNetworkCache;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Очистка устаревших данных в фоновых потоках
 * 
 */
public class Cleaners 
{
	//поток, ведущий очистку БД от старых данных
	private static AtomicReference<Thread> oNetworkDbCleanerThread = new AtomicReference<Thread>(null);
	/**
	 * One slot per job, so the three jobs can run in parallel but never twice each.
	 */
	private static AtomicReference<Thread> oMapDbCleanerThread = new AtomicReference<Thread>(null);
	private static AtomicReference<Thread> oWifiConfigCleanerThread = new AtomicReference<Thread>(null);


	//очистка устаревших данных в БД
	public static void cleanNetworkDb(Context oContext)
	{
		startThread(oNetworkDbCleanerThread, new NetworkDbCleanTask(oContext));
	}

	//очистка устаревших данных в БД
	public static void cleanMapDb(Context oContext)
	{
		startThread(oMapDbCleanerThread, new MapDbCleanTask(oContext));
	}
	
	//очистка устаревших настроек Wi-Fi
	public static void cleanWifiConfig(Context oContext)
	{
		startThread(oWifiConfigCleanerThread, new WifiConfigCleanTask(oContext));
	}
	
	//запускает задачу, если предыдущий поток не существует или завершён
	private static void startThread(AtomicReference<Thread> oRef, Runnable oTask)
	{
		Thread oThread = oRef.get();
		Log.vStackTrace();
		if(oThread==null || (oThread!=null && !oThread.isAlive()))
		{
			oThread = new Thread(oTask);
			oThread.start();
			// The reference is set only after start, so a later call sees this thread as alive
			// until run() returns.
			oRef.set(oThread);
		} 
	}	
	
	private static class NetworkDbCleanTask implements Runnable
	{
		private Context oContext;
		
		public NetworkDbCleanTask(Context oContext) 
		{
			this.oContext = oContext;
		}
		
		@Override
		public void run()
		{
			DbNetworkCache.getInstance(oContext).clearOldData();
		}
		
	}
	
	private static class MapDbCleanTask implements Runnable
	{
		private Context oContext;
		
		public MapDbCleanTask(Context oContext) 
		{
			this.oContext = oContext;
		}
		
		@Override
		public void run()
		{
			DbGeoOnlineCache.getInstance(oContext).clearOldData();
		}
		
	}	
	
	private static class WifiConfigCleanTask implements Runnable
	{
		private Context oContext;
		public WifiConfigCleanTask(Context oContext) 
		{
			this.oContext = oContext;
		}
		
		@Override
		public void run() 
		{
			Log.d("WiFi config CLEAN TASK started");
			NetworkNotificationsUnit.getInstance(oContext);
			
			WifiManager wifi = (WifiManager) oContext.getSystemService(Context.WIFI_SERVICE);
			// Returns null when Wi-Fi is off; that case is only logged below.
			List<WifiConfiguration> oList = wifi.getConfiguredNetworks();
			boolean bNeedToSave = false;
			
			if(oList!=null)
			{
				for(WifiConfiguration oConfig: oList)
				{
					// The configuration currently in use is never removed.
					if(oConfig.status!=WifiConfiguration.Status.CURRENT)
					{
						Log.d("Analyzing SSID=\"" + oConfig.SSID + "\"");						
						
						String sSSID = oConfig.SSID;
						String sBSSID = oConfig.BSSID;
						
						if(!TextUtils.isEmpty(sSSID))
						{
							sSSID = sSSID.replaceAll("\"", "");
							// Quotes are stripped first, so SSID "\"Cafe\"" with no BSSID gives
							// the key "Cafe%" and a best-match read. With BSSID 00:11:22:33:44:55
							// it gives "Cafe:00:11:22:33:44:55" and an exact read.
							String sKey = sSSID+(TextUtils.isEmpty(sBSSID)?"%":(":"+sBSSID));
							Network oNetwork = null;
							
							if(TextUtils.isEmpty(sBSSID)) 
							{
								oNetwork = DbNetworkCache.getInstance(oContext).readBestNetworkLike(sKey);
							} else
							{
								oNetwork = DbNetworkCache.getInstance(oContext).readNetwork(sKey);
							}
							
							// Only networks recorded in DBNetworksInSystem are touched, and
							// networks marked own are kept.
							if(oNetwork!=null && DBNetworksInSystem.getInstance(oContext).contains(oNetwork))
							{
								Log.d("Network is created by IXMENO.\n" + oNetwork.getNetworkFullDesc());
								
								if (oNetwork.isOwn()) 
								{
									Log.d(" - is OWN. Skipping.");
								} else
								{								
									long nNow = Dates.getTimeNow();
									// TTL choice: an open network without additional info keeps 1
									// h (3,600,000 ms), and an open network with it keeps 14 days
									// (1,209,600,000 ms, still within int range). Any
									// configuration with key management or auth algorithms keeps 3
									// days (259,200,000 ms).
									long nTTL = 60*60*1000; 
									if (oConfig.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE) && oConfig.allowedAuthAlgorithms.isEmpty())
									{
										//сеть открытая. С дополнительной информацией храним 2 недели
										if (oNetwork.getHasAdditionalInfo()) 
										{
											nTTL = 14*24*60*60*1000;
										}
									} else
									{
										nTTL = 3*24*60*60*1000;
									}
									
									// Both must hold. For an open network with info, last
									// connected 15 days ago and last updated 20 minutes ago (over
									// 900,000 ms), it is deleted; an update 10 minutes ago keeps
									// it for a later run.
									if((nNow-oNetwork.getLastTimeConnected()>nTTL) && (nNow-oNetwork.getLastTimeUpdated()>1000*60*15))
									{
										Log.d(" - is OLD. Deleting.");
										wifi.removeNetwork(oConfig.networkId);
										DBNetworksInSystem.getInstance(oContext).deleteNetwork(oNetwork);
										bNeedToSave = true;
									}								
								}
							}
						}
					}
				}
				if(bNeedToSave)
				{
					// Saved once after the loop, and only when at least one configuration was
					// removed.
					wifi.saveConfiguration();
				}
			} else
			{
				Log.d("WiFi is off");
			}
		}
		
	}
}
