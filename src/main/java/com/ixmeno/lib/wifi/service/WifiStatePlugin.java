/*
 * A background plugin that keeps a cache of Wi-Fi networks in step with the device's Wi-Fi and
 * with a remote server. Work arrives from four places: local broadcasts that connect, forget or
 * refresh networks; Wi-Fi state, scan, battery and location callbacks from shared units; scheduler
 * events for server exchange and cleanup; and a rescan task scheduled through the service.
 * onCreate must run first: it stores the context, registers the receiver, starts the background
 * setup of the cache and units, and creates the scheduler. Callbacks on the main thread and tasks
 * on worker threads share oNetworkCache, eLastWifiState, nLastRescanTS and the isNotified flag.
 */
package com.ixmeno.lib.wifi.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.ixmeno.lib.exchange.common.ConnectionUnit;
import com.ixmeno.lib.exchange.common.Log;
import com.ixmeno.lib.exchange.common.Responce;
import com.ixmeno.lib.exchange.common.SERVERS;
import com.ixmeno.lib.service.IIxmenoService;
import com.ixmeno.lib.service.ServiceConstants.ENetworkState;
import com.ixmeno.lib.service.ServiceConstants.EWifiState;
import com.ixmeno.lib.service.ServicePluginBase;
import com.ixmeno.lib.service.ServiceStatus;
import com.ixmeno.lib.exchange.common.Dates;
import com.ixmeno.lib.utils.Intents;
import com.ixmeno.lib.utils.SimpleDataCommon;
import com.ixmeno.lib.wifi.items.Network;
import com.ixmeno.lib.wifi.items.NetworkCache;
import com.ixmeno.lib.wifi.items.Review;
import com.ixmeno.lib.wifi.service.WifiSheduler.EWifiShedulerEvent;
import com.ixmeno.lib.wifi.service.units.BatteryStateUnit;
import com.ixmeno.lib.wifi.service.units.CheckConnectionUnit;
import com.ixmeno.lib.wifi.service.units.GeoStateUnit;
import com.ixmeno.lib.wifi.service.units.WifiStateUnit;
import com.ixmeno.lib.wifi.utils.PacketsWifi;
import com.ixmeno.lib.wifi.utils.ReviewManager;
import com.ixmeno.lib.wifi.utils.SimpleDataWifi;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * Plugin hosted by IIxmenoService; the service supplies the executor for submitTask and the
 * delayed task in onCreate.
 */
public class WifiStatePlugin implements ServicePluginBase
{
	/**
	 * Action for UI commands; the TAG_TYPE extra picks connect or forget, and TAG_NET_KEY names
	 * the network.
	 */
	public static final String CONNECT_NETWORK_FILTER = "connect_network";
	public static final String TAG_TYPE = "type";
	public static final String TYPE_CONNECT = "connect";
	public static final String TYPE_FORGET = "forget";
	/**
	 * The extra is named "ssid", but connect passes its value to getNetwork while forget passes it
	 * to getNetworkBySSID.
	 */
	public static final String TAG_NET_KEY = "ssid";
	public static final String TAG_PASSWORD = "password";
	public static final String TAG_BSSID = "bssid";
	public static final String TAG_PRIVATE = "privateness";
	/**
	 * Action carrying a full network Bundle under TAG_NET, merged into the cache.
	 */
	public static final String UPDATE_NETWORK_FILTER = "update_network";
	/**
	 * Action asking for a fresh scan and a resend of the visible networks to the UI.
	 */
	public static final String UPDATE_NEEDED_NETWORK_FILTER = "needed_update_network";
	public static final String TAG_NET = "network";
	
	private IIxmenoService oServiceLink; //ссылка на сервис, использую у себя, чтобы получить коннект с сервером и потоки
	private Context oContext;			 //контекст, для всего
	private Handler oHandler;
	
	private WifiStateUnit oWifiStateUnit;
	private BatteryStateUnit oBatteryStateUnit;	
	private WifiSheduler oSheduler;
	private WifiSheduler.OnEventListener oSchedulerListener;
	private NetworkCache oNetworkCache;
	/**
	 * Loaded during background setup and read again from storage on each Wi-Fi state change until
	 * it becomes true.
	 */
	private boolean isDisclaimerAgreed;
	
	private boolean bIsEcoMode = false;
	/**
	 * SSID of the network last reported as NS_CONNECTED, and null after any other network state.
	 */
	private String sConnectedNetKey = null;

	/**
	 * Set once a network shows a true connection, which stops further background connection checks
	 * until Wi-Fi leaves the connected state or a network reports a non-connected state.
	 */
	private AtomicBoolean isNotified = new AtomicBoolean(false); 
	
	/**
	 * Volatile because the state callback writes it and worker tasks read it, including
	 * RunnableUpdateMaintain.
	 */
	private volatile EWifiState eLastWifiState;		 //последнее известное состояние вайфай
	/**
	 * Time of the last scan result, in the units of Dates.getTimeNow(); the rescan task compares
	 * it with 60000 and 180000.
	 */
	private volatile long nLastRescanTS = 0;
	
	/**
	 * Runs on the main thread and handles UI commands; heavy work such as sending networks to the
	 * UI goes through submitTask.
	 */
	private BroadcastReceiver oMessageReceiver = new BroadcastReceiver()
	{
		public void onReceive(Context oContext, final Intent oIntent)
		{
		    String sAction = oIntent.getAction();

		    Log.i("GOT LOCAL MESSAGE: " + sAction);
		    
			if (sAction.equals(CONNECT_NETWORK_FILTER))
			{
				String sType = oIntent.getStringExtra(TAG_TYPE);
				
				Log.i("GOT LOCAL MESSAGE: " + sType);
				
				if (sType != null)
				{
					if (sType.equals(TYPE_CONNECT))
					{
						final String sNetKey = oIntent.getStringExtra(TAG_NET_KEY);
						final String sPassword = oIntent.getStringExtra(TAG_PASSWORD);
						// A missing privacy extra counts as private.
						final boolean bPrivate = oIntent.getBooleanExtra(TAG_PRIVATE, true);
						Log.d("debug Received network " + sNetKey + " has pass: " + (sPassword != null) + " privacy = " + bPrivate );
						// With no password, the network is reused as already known: its
						// dont-connect mark is cleared and an existing or newly added
						// configuration is enabled by force.
						if (sPassword == null)
						{
							Network oNetwork = oNetworkCache.getNetwork(sNetKey);

							if (oNetwork != null)
							{
								oNetwork.setDontConnect(false);	
								
								{
									int nId =  WifiStateManager.getNetworkConfigurationId(oContext, oNetwork);
									// -1 means no configuration exists, so one is added; if adding
									// also returns -1, nothing is enabled.
									if (nId == -1)
									{
										nId = WifiStateManager.addToConfig(oContext, oNetwork);
									}
									
									if (nId != -1)
									{
										WifiStateManager.enableConfigurationIdForced(oContext, nId);
									}
								}
							}
						}
						else
						{
							Network oNetwork = oNetworkCache.getNetwork(sNetKey);
							
							if (oNetwork != null)
							{
								// The password is kept only as a candidate; OnNetworkStateChanged
								// moves it into the real password once the network reports
								// connected and has no stored password.
								oNetwork.setPasswordCandidate(sPassword,bPrivate);
								int nId = WifiStateManager.addToConfig(oContext, oNetwork);
								if (nId != -1)
								{
									WifiStateManager.enableConfigurationIdForced(oContext, nId);
								}									
							}
						}
					}
					else if (sType.equals(TYPE_FORGET))
					{
						final String sNetKey = oIntent.getStringExtra(TAG_NET_KEY);
						oNetworkCache.getNetwork(sNetKey);
						Network oNetwork = oNetworkCache.getNetworkBySSID(sNetKey);

						// An unknown SSID is ignored; otherwise the configuration is removed,
						// reconnecting is blocked and the UI gets the updated list.
						if (oNetwork != null)
						{
							//Очищаем сеть
							WifiStateManager.removeFromConfig(oContext, oNetwork, true);
							//запрещаем подключение к сети
							oNetwork.setDontConnect(true);
							//Обнуляем значение последней сети
							oNetworkCache.clearConnected();
							//обновляем сеть в кэше
							oNetworkCache.updateNetwork(oNetwork);
							//рассылаем сети в UI
							submitTask(oSendNetworkToUIRunnable);
						}
					}
				}
			} 
			else if (sAction.equals(UPDATE_NETWORK_FILTER))
			{				
				// The network is rebuilt from the Bundle and merged into the cache; a confirmed
				// true connection also stops the background checks.
				Network oNet = new Network(oIntent.getBundleExtra(TAG_NET));
				if (oNet != null)
				{
					oNetworkCache.updateNetwork(oNet);
					if (oNet.hasTrueConnection() && !isNotified.get())
						isNotified.set(true);
				}
			}
			else if (sAction.equals(UPDATE_NEEDED_NETWORK_FILTER))
			{
				// The list sent now is the cached one, because the scan result arrives later
				// through OnGetScanResult, which sends the list again.
				WifiStateUnit.rescan(oContext);
				submitTask(oSendNetworkToUIRunnable);
			}
		}
		
	};
	
	/**
	 * Uses the service's executor when there is one, otherwise a new thread for each task.
	 */
	@Override
	public void submitTask(Runnable oRunnable)
	{
		if (oServiceLink != null)
		{
			oServiceLink.submitTask(oRunnable);
		}
		else
		{
			(new Thread(oRunnable)).start();
		}				
	}

	@Override
	public void onCreate(IIxmenoService oService, Context oNewContext)
	{
		Log.d("debug plugin wifiStatePlugin created");
		oContext = oNewContext;
		oServiceLink = oService;		
		oHandler = new Handler(oContext.getMainLooper());
		
		//регистрация событий
		IntentFilter oIntFilter = new IntentFilter();
		oIntFilter.addAction(CONNECT_NETWORK_FILTER);
		oIntFilter.addAction(UPDATE_NETWORK_FILTER);
		oIntFilter.addAction(UPDATE_NEEDED_NETWORK_FILTER);
		// Registered on the application context's manager; onDestroy unregisters from the same
		// instance.
		LocalBroadcastManager.getInstance(oContext.getApplicationContext()).registerReceiver(oMessageReceiver, oIntFilter);
		
		Log.d("debug GOT LOCAL MESSAGE register receiver"); 
		
		// Setup runs off the main thread, so oNetworkCache can still be null when early events
		// arrive; the scheduler and network-state paths fetch it themselves when it is.
		submitTask(new Runnable() {			
			@Override
			public void run()
			{				
				oNetworkCache = NetworkCache.getInstance(oContext);
				isDisclaimerAgreed = SimpleDataCommon.getInstance(oContext).getDisclaimerAgreed();
				
				oWifiStateUnit = WifiStateUnit.getInstance(oContext);
				oWifiStateUnit.addCallback(oWifiStateCallback);
				oWifiStateUnit.addCallback(oWifiScanResultCallback);				

				oBatteryStateUnit = BatteryStateUnit.getInstance(oContext);
				oBatteryStateUnit.addCallback(oBatteryStateCallback);
				
				GeoStateUnit.getInstance(oContext).addCallback(oGeoCallback);
			}
		});
		
		// Handles scheduler events on whatever thread WifiSheduler uses; each case updates its
		// last-run time only after the work is done.
		oSchedulerListener = new WifiSheduler.OnEventListener() 
		{
			
			@Override
			public void onEvent(EWifiShedulerEvent eEvent)
			{
				Log.i("SCHEDULED EVENT: " + eEvent);
				if (oNetworkCache == null)
					oNetworkCache = NetworkCache.getInstance(oContext);
				switch (eEvent)
				{
					//время сходить на сервер
					case WST_SERVER_EXCHANGE:
						// Server exchange is skipped while offline, and nothing is marked as sent.
						if (ServiceStatus.isConnected(oContext))
						{	
							Log.d("on connect time to exchange");
							//пинг для получения uid (даже если есть что постить)
							Responce oResponce = ConnectionUnit.sendPacket(SERVERS.SRV_WIFI, PacketsWifi.preparePingPacket());
							
							if (oResponce != null)
							{
								try
								{
									if (oResponce.isResponceCodeOk())
									{												
										// A reply that does not parse as a long is caught, and the
										// uid is left unchanged.
										SimpleDataCommon.getInstance(oContext).setUid(Long.parseLong(PacketsWifi.getClientUid(oResponce.getAnswer())));
									}
								}
								catch (Exception e)
								{
									e.printStackTrace();
								}
							}
							//собираем все сети для обмена
							
							HashSet<Network> oNetworks = oNetworkCache.getNetworksForServerExchange();
							//если есть что отсылать
							if ((oNetworks != null) && (!oNetworks.isEmpty()))
							{	
								//отправляем обновление о сетях
								oResponce = ConnectionUnit.sendPacket(SERVERS.SRV_WIFI, PacketsWifi.preparePostNetsPacket(oNetworks));
								if (oResponce != null) 								
								{
									if (oResponce.isResponceCodeOk())
									{												
										try
										{
											SimpleDataCommon.getInstance(oContext).setUid(Long.parseLong(PacketsWifi.getClientUid(oResponce.getAnswer())));
										}
										catch (Exception e)
										{
											e.printStackTrace();
										}
										//очищаем все оповещения о сетях
										oNetworkCache.clearUpdates();	
										//очищам геоинфу у отправленных сетей
										oNetworkCache.clearGeos(oNetworks);
										//запоминаем время обмена с сервером
										SimpleDataWifi.getInstance(oContext).setLastServerExchange(Dates.getTimeNow());
										try
										{
											ReviewManager oReviewManager = new ReviewManager (oContext);
											// Each exchanged network with a review of the user's
											// own is sent and then updated, inside one try block,
											// so an exception stops the rest of the loop.
											for (Network oNetwork : oNetworks)
											{							
												Review oMyReview = oReviewManager.getMyReview(oNetwork);	
												if (oMyReview != null)
												{
													oReviewManager.sendMyReview(oContext, oMyReview);
													oReviewManager.updateMyReview(oMyReview);	
												}
											}
										}
										catch (Exception e)
										{
											e.printStackTrace();
										}
									}
							
								}
							}
						}
						break;

					case WST_CLEAN_NETWORK_DB:	
						// The in-memory cache is dumped before the cleaner runs on the network
						// database.
						oNetworkCache.dumpNetworksNow();
						//очищаем базу от старых сетей
						Cleaners.cleanNetworkDb(oContext);
						SimpleDataWifi.getInstance(oContext).setLastCleanNetworkDb(Dates.getTimeNow());
						break;
						
					case WST_CLEAN_MAP_DB:	
						Cleaners.cleanMapDb(oContext);
						SimpleDataWifi.getInstance(oContext).setLastCleanMapDb(Dates.getTimeNow());
						break;
						
					case WST_CLEAN_CONFIG:
						//removes the stale configurations the app made
						Cleaners.cleanWifiConfig(oContext);
						//найти сети для выкидывания из конфига и удалить их
						HashSet<Network> aNets = oNetworkCache.getNetworksToDeconfigure();
						// Networks that the cache marks for removal are taken out of the Wi-Fi
						// configuration without the flag that forget uses.
						for (Network oNet : aNets)
						{
							WifiStateManager.removeFromConfig(oContext, oNet, false);
						}						
						break;						
				}
				
			}
		};
		
		// The listener is attached right after the scheduler is created, so the first events reach
		// oSchedulerListener.
		oSheduler = new WifiSheduler(oContext);		
		
		oSheduler.setOnEventListener(oSchedulerListener);
		
		// Rescan throttle: when connected, a rescan happens only if the last scan result is older
		// than 180000 ms, and when searching, older than 60000 ms; WS_OFF never rescans. Example:
		// a last scan at t=0 and a run at t=90 s gives a rescan only while searching.
		oServiceLink.scheduleTask(new Runnable() {
			
			@Override
			public void run()
			{
				EWifiState eState = WifiStateUnit.getWifiState(oContext);
				
				if (eState != EWifiState.WS_OFF)
				{
					if (eState == EWifiState.WS_CONNECTED)
					{
						// nLastRescanTS moves only when results arrive, so a scan that returns
						// nothing is retried on the next run.
						if (nLastRescanTS < Dates.getTimeNow() - 180000)//раз в три минуты ищем все время. на всякий случай
						{
							WifiStateUnit.rescan(oContext);
						}
					}
					else if (eState == EWifiState.WS_SEARCH)
					{
						if (nLastRescanTS < Dates.getTimeNow() - 60000)//раз в минуту ищем все время
						{
							WifiStateUnit.rescan(oContext);
						}
					}
				}
			}
		}, 30, TimeUnit.SECONDS);
		
    }
    
	/**
	 * The geo callback and receiver are removed while oContext is still set, because both removals
	 * need it.
	 */
	@Override
	public void onDestroy(IIxmenoService oService)
	{		
		GeoStateUnit.getInstance(oContext).removeCallback(oGeoCallback);

		LocalBroadcastManager.getInstance(oContext.getApplicationContext()).unregisterReceiver(oMessageReceiver);
		
		oContext = null;
		
		oWifiScanResultCallback = null;
		oWifiStateCallback = null;
		// The units are destroyed only if background setup created them.
		if (oWifiStateUnit != null)
			oWifiStateUnit.destroy();
				
		oBatteryStateCallback = null;
		if (oBatteryStateUnit != null)
			oBatteryStateUnit.destroy();
		
		if (oNetworkCache != null)
			oNetworkCache.destroy();
		oNetworkCache = null;

		if (oSheduler != null)
			oSheduler.destroy();
	}

	@Override
	public void onLowMemory(IIxmenoService oService)
	{
		// Dumps the cache off the main thread to release memory pressure.
		submitTask(new Runnable() {
			
			@Override
			public void run()
			{
				oNetworkCache.dumpNetworksNow();				
			}
		});
	}

	private GeoStateUnit.GeoStateCallback oGeoCallback = new GeoStateUnit.GeoStateCallback()
	{		
		@Override
		public void onUpdateStatus(String provider, int status, Bundle extras)
		{			
		}		
		
		@Override
		public void onUpdateLocation(Location location)
		{
			// Each location update is passed to the cache as its temporary location.
			oNetworkCache.setTemporaryLocation(location);				
		} 
	};
       
	private WifiStateUnit.WifiStateCallback oWifiStateCallback = new WifiStateUnit.WifiStateCallback()
	{
		@Override
		public void OnStateChanged(final EWifiState eState)
		{		
			Log.d("state changed: " + String.valueOf(eLastWifiState) + " --> " + eState);
			
			// Stored before the task is queued; the task reads the field again, so it acts on the
			// latest state even if newer than eState.
			eLastWifiState = eState;
			
			submitTask(new Runnable() {
				
				@Override
				public void run()
				{
					//send broadcast to update widgets
					oContext.sendBroadcast(new Intent(Intents.INTENT_UPDATE_WIDGETS));
					
					if (!isDisclaimerAgreed)
						isDisclaimerAgreed = SimpleDataCommon.getInstance(oContext).getDisclaimerAgreed();
					
					// Any state but connected clears the connected network, saves the cache,
					// resets isNotified and starts a search.
					if (eLastWifiState != EWifiState.WS_CONNECTED)
					{
						oNetworkCache.clearConnected();		
						oNetworkCache.dumpNetworksNow();
						isNotified.set(false);
						//go search, if dropped
						WifiStateUnit.rescan(oContext);
					}	
				}
			});
		}


		@Override
		public void OnNetworkStateChanged(String sSSID, String sBSSID, final ENetworkState eState, int nRSSI)
		{
			Log.d("network state changed: " + sSSID + " - " + sBSSID + " - " + eState +" - " + nRSSI);
			try
			{
				if (eState == ENetworkState.NS_CONNECTED)
					sConnectedNetKey = sSSID;
				else
					sConnectedNetKey = null;	
				
				if (oNetworkCache == null)
					oNetworkCache = NetworkCache.getInstance(oContext);
				final Network oNet = oNetworkCache.getNetworkBySSID(sSSID);
				// Stops for SSIDs missing from the cache or equal to the literal "0x".
				if (oNet == null || (!TextUtils.isEmpty(oNet.getSSID()) && "0x".equals(oNet.getSSID()))) return;
				Log.d("debug checkconnection is checking="+oNet.isChecking()+" is notified get="+isNotified.get()+" ssid: "+oNet.getSSID() + " lastcheck = ");
				// A check is started only when none is running for this network and no true
				// connection has been confirmed yet.
				if (oNet != null && !oNet.isChecking() && !isNotified.get())
				{	
					// проверяем подключение сети в фоне
					submitTask(new Runnable() {
					
						@Override
						public void run()
						{
							// Networks without connection info are neither checked nor written
							// back.
							if (oNet.haveConnectionInfo())
							{
								// The checking flag blocks overlapping checks from repeated state
								// events; it is cleared after the branch, because errors inside
								// the check are caught.
								oNet.setChecking(true);
								oNet.setStatus(eState);
								
								if (eState == ENetworkState.NS_CONNECTED)
								{				
									try
									{
										//если пароль ещё не задан, берём его из кандидата
										Log.d("debug checkconnection "+oNet.getSSID()+" has candidate="+oNet.hasPasswordCandidate()+" has password="+oNet.hasPassword());
										// A candidate from a connect command becomes the real
										// password, and the network is marked configured.
										if (oNet.hasPasswordCandidate() && !oNet.hasPassword())
										{
											oNet.updateFromCandidate();											
											oNet.setConfigured(true);
										}
										
										Network oNewNetwork = CheckConnectionUnit.checkConnection(oContext, oNet);
										// A null result from checkConnection leaves the network as
										// it was.
										if (oNewNetwork != null)
											oNet.updateBy(oNewNetwork, false);										
									}
									catch (Exception e)
									{
										e.printStackTrace();
									}
									
									if (!oNet.hasTrueConnection())
									{
										if (oNet.getType() == Network.TYPE_EAP)
										{
											Log.d("has no true connection");
										}
									}
									if (oNet.hasTrueConnection() && !isNotified.get())
									{
										isNotified.set(true);
									}
								}
								else
								{
									// A non-connected event clears the connected key and lets the
									// next connection be checked again.
									sConnectedNetKey = null;	
									if (isNotified.get())									
										isNotified.set(false);
								}
								
								oNet.setChecking(false);								
								oNetworkCache.updateNetwork(oNet);
							}
						}						
					});
				}				
			}
			catch (Exception e)
			{
				Log.e("network state changed: " + e.getMessage());
			}
		}
	};
	
	private WifiStateUnit.WifiScanResultCallback oWifiScanResultCallback = new WifiStateUnit.WifiScanResultCallback()
	{		
		@Override
		public void OnGetScanResult(HashSet<Network> aNetworks)
		{
			// Saved on the callback thread so the rescan task sees the new time at once; merging
			// the results is queued.
			nLastRescanTS = Dates.getTimeNow();
			submitTask(new RunnableUpdateMaintain(aNetworks));
		}
	};
	
	private BatteryStateUnit.BatteryStateCallback oBatteryStateCallback = new BatteryStateUnit.BatteryStateCallback()
	{		
		@Override
		public void OnStateChanged(boolean bIsStateOk, int nLevel)
		{
			// A battery state that is not OK turns eco mode on; nLevel is not used.
			bIsEcoMode = !bIsStateOk;
		}
	};

	/**
	 * One shared instance, queued by the forget command and the update-needed action.
	 */
	private Runnable oSendNetworkToUIRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			sendNetworksToUI();
		}
	};

	
	/**
	 * Отправляет видимые сети в UI
	 */
	private void sendNetworksToUI()
	{
		//пересылаем всем об обновлении кэша
		ArrayList<Bundle> aArr = new ArrayList<>();
		// Each visible network becomes its state Bundle and goes out as the "networks" list of a
		// "visible_networks" broadcast.
		for (Network oNet: oNetworkCache.getVisibleNetworks())
		{
			aArr.add(oNet.getState());
		}
		
		Intent oIntent = new Intent("visible_networks");
		oIntent.putParcelableArrayListExtra("networks", aArr);	
		LocalBroadcastManager.getInstance(oContext).sendBroadcast(oIntent);
		
		Log.d("=== SENT networks to UI ===");
	}
	
	/**
	 * Выполняет обновление сетей после скана, отрисовку интерфейса и чистку конфига
	 */
	private class RunnableUpdateMaintain implements Runnable
	{
		/**
		 * The scan results for one run, handed over by OnGetScanResult.
		 */
		private HashSet<Network> aNetworks;

		public RunnableUpdateMaintain(HashSet<Network> aNetworks)
		{
			this.aNetworks = aNetworks;
		}
		
		
		
		@Override
		public void run()
		{
			//обновляем список
			oNetworkCache.updateVisibleNetworks(aNetworks);
			sendNetworksToUI();
				
			
			// Only while searching and after a scan that found networks: a visible network that
			// matches a configuration by key or by SSID is re-enabled if its configuration is
			// disabled.
			if (eLastWifiState == EWifiState.WS_SEARCH && aNetworks.size() > 0)
			{
				//ищем потерянные сети в конфиге и разрешенные
				HashSet<String> aConfKeys = WifiStateManager.getAllConfiguredNetworksKeys(oContext);
				
				for (Network oNet: oNetworkCache.getVisibleNetworks())
				{
					if (aConfKeys.contains(oNet.getKey()) || aConfKeys.contains(oNet.getSSID()))
					{
						Log.d("found configured net: " + oNet);
						int nId = WifiStateManager.getNetworkConfigurationId(oContext, oNet);						
						if (!WifiStateManager.isConfigurationIdEnabled(oContext, nId))
						{
							Log.d("needed to enable config.");
							WifiStateManager.enableConfigurationId(oContext, nId);
						}							
					}
				}
			}
			
			// Networks are only collected here when the service reports a connection.
			if (ServiceStatus.isConnected(oContext))
			{
				HashSet<JSONObject> aAskSet = new HashSet<JSONObject>();
				HashSet<String> aAskKeySet = new HashSet<String>();
				for (Network oNet: oNetworkCache.getVisibleNetworks())
				{		
					//не спрашиваем о тех, которые мы и так можем автоподключить
					if (!oNet.canAutoConnect())
					{
						if (oNet.isTimeToAsk())
						{		
							aAskSet.add(oNet.getJsonShort());
							aAskKeySet.add(oNet.getKey());
						}
					}
				}
			}
			
			//удаляем сети из конфига
			HashSet<Network> aNet = oNetworkCache.getNetworksToDeconfigure();
			for (Network oNet: aNet)
			{
				WifiStateManager.removeFromConfig(oContext, oNet, false);
			}
		}
	}
	
}
