package com.ixmeno.lib.wifi.service;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import com.ixmeno.lib.exchange.common.Log;
import com.ixmeno.lib.wifi.items.Network;
import com.ixmeno.lib.wifi.utils.DBNetworksInSystem;
import com.ixmeno.lib.wifi.utils.DbCountHotSpots;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * Класс для управления состояниями WiFi
 * 
 */
public class WifiStateManager 
{

	/**
	 * Переключает Wi-Fi
	 * @param oContext контекст
	 */
	public static void toogleWifiEnabled(Context oContext)
	{
		WifiManager oWifiManager = (WifiManager) oContext.getSystemService(Context.WIFI_SERVICE);
		oWifiManager.setWifiEnabled(!oWifiManager.isWifiEnabled());
	}

	
	/**
	 * Получает идентификатор существующей настройки, созданной системой
	 * @param oContext контекст
	 * @param oNetwork сеть, для которой идет поиск
	 * @return идентификатор настройки, или -1, если такая настройка не найдена
	 */
	public static int getNetworkConfigurationId(Context oContext, Network oNetwork)
	{
		return getNetworkConfigurationId(oContext, oNetwork.getSSID(), oNetwork.getBSSID());
	}

	
	/**
	 * Получает идентификатор существующей настройки, созданной системой
	 * @param oContext контекст
	 * @param sNetSSID SSID сети, для которой идет поиск
	 * @param sNetBSSID BSSID cети, для которой идет поиск
	 * @return идентификатор настройки, или -1, если такая настройка не найдена
	 */
	public static int getNetworkConfigurationId(Context oContext, String sNetSSID, String sNetBSSID) 
	{
		try 
		{
			WifiManager wifi = (WifiManager) oContext.getSystemService(Context.WIFI_SERVICE);
			List<WifiConfiguration> Configured = wifi.getConfiguredNetworks();
			WifiConfiguration wfconfig;

			String sSSID;
			Iterator<WifiConfiguration> iterator = Configured.iterator();  
			while(iterator.hasNext())
			{
				wfconfig = iterator.next();

				sSSID = wfconfig.SSID;

				sSSID = sSSID.replaceAll("\"","");

				if ( sNetSSID.equals(sSSID))
				{
					Log.d("found configured " +wfconfig.networkId + " SSID: " + wfconfig.SSID + " BSSID: " + wfconfig.BSSID);
					return wfconfig.networkId;
				}
			}
		} 
		catch (Exception e)
		{
			Log.e("Exception: "+e.getMessage());
		}
		return -1;
	}
	


	/**
	 * Проверяет по идентификатору настройки, включена она, или нет
	 * @param oContext контекст приложения
	 * @param nId идетификатор настройки
	 * @return true, если настройка включена
	 */
	public static boolean isConfigurationIdEnabled(Context oContext, int nId)
	{
		boolean bRes = false;
		WifiManager oWifiManager = (WifiManager) oContext.getSystemService(Context.WIFI_SERVICE);
		List<WifiConfiguration> lWfconfig = oWifiManager.getConfiguredNetworks();
		//при выключенном Wi-Fi список настроек недоступен
		if (lWfconfig == null)
		{
			return bRes;
		}
		for ( WifiConfiguration oWfConfig : lWfconfig)
        {
			if(oWfConfig.networkId == nId)
			{
				bRes = oWfConfig.status!=WifiConfiguration.Status.DISABLED; 
				break;
			}
        }
	    return bRes;
	}
	
	
	/**
	 * Включает существующую настройку, не отключая остальные
	 * @param oContext контекст приложения
	 * @param nId идентификатор настройки
	 */
	public static void enableConfigurationId(Context oContext, int nId)
	{
		WifiManager oWifiManager = (WifiManager) oContext.getSystemService(Context.WIFI_SERVICE);
		oWifiManager.enableNetwork(nId, false);
	}
	
	
	/**
	 * Включает существующую настройку, отключая остальные
	 * @param oContext контекст
	 * @param nId идентификатор настройки
	 */
	public static void enableConfigurationIdForced(Context oContext, int nId)
	{
		WifiManager oWifiManager = (WifiManager) oContext.getSystemService(Context.WIFI_SERVICE);
		oWifiManager.enableNetwork(nId, true);
	}	
	
	
	/**
	 * Получает список ключей всех настройкек сетей
	 * @param oContext контекст приложения
	 * @return набор ключей, состоящих из строк "SSID:BSSID", или "SSID"
	 */
	public static HashSet<String> getAllConfiguredNetworksKeys(Context oContext) 
	{
		HashSet<String> oRes = new HashSet<String>();
		try 
		{
			WifiManager wifi = (WifiManager) oContext.getSystemService(Context.WIFI_SERVICE);
			List<WifiConfiguration> Configured = wifi.getConfiguredNetworks();

			for (WifiConfiguration wfconfig : Configured)
			{
				String sSSID = wfconfig.SSID;
				String sBSSID = wfconfig.BSSID;
				sSSID = sSSID.replaceAll("\"","");
				oRes.add(sSSID + (sBSSID!=null ? (":" + sBSSID) : ""));
			}
		} catch (Exception e) 
		{
			Log.e("Exception: "+e.getMessage());
		}		
		return oRes;
	}

	
	/**
	 * Проверяет, открыта ли конфигурация
	 * @param wifiConfiguration - проверяемая конфигурация
	 * @return true, если открыта
	 */
	public static boolean isOpen(WifiConfiguration wifiConfiguration)
	{
	    return wifiConfiguration.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE);
	}

	
	/**
	 * Запоминает в конфигурации телефона информацию о сети и подключает
	 * @param oContext контекст
	 * @param oNetwork информация о сети
	 * @return идентификатор созданной настройки, или -1, если настройка не создана
	 */
	public static int addToConfig(Context oContext, Network oNetwork)
	{
		try 
		{
			WifiManager wifi = (WifiManager) oContext.getSystemService(Context.WIFI_SERVICE);
			List<WifiConfiguration> Configured = wifi.getConfiguredNetworks();
			
			for (WifiConfiguration wfconfig : Configured)
			{
				String sSSID = wfconfig.SSID;
				String sBSSID = wfconfig.BSSID;
				sSSID = sSSID.replaceAll("\"","");
		        if ((sSSID.equals(oNetwork.getKey()) || sSSID.equals(oNetwork.getSSID())) && oNetwork.isOpen() && isOpen(wfconfig))
		        {
		        	Log.d("marten addconfig 1");		        	
		        	return -1;
		        }
			}
		} 
		catch (Exception e)
		{
			Log.e("Exception: "+e.getMessage());
		}

		int nRes = -1;
		
		try 
		{
			WifiManager wifi = (WifiManager) oContext.getSystemService(Context.WIFI_SERVICE);
			
			WifiConfiguration oWifiConfig = oNetwork.getWifiConfig();		
			nRes = wifi.addNetwork(oWifiConfig);
		    if(nRes != -1)
		    {
		    	DBNetworksInSystem.getInstance(oContext).addNetwork(oNetwork);
		    	DbCountHotSpots.getInstance(oContext).incrementFoundedSpots(); 
		    	wifi.enableNetwork(nRes, true); //нужно ли подключение и кто запрашивает подключение
		    }
		}
		catch (Exception e) 
		{
			Log.e("Exception: "+e.getMessage());
			e.printStackTrace();
			nRes = -1;
		}		    
		return nRes;
	}	
	
	
	/**
	 * обновляет в конфигурации телефона информацию о сети
	 * @param oContext контекст
	 * @param oNetwork информация о сети
	 * @return идентификатор созданной настройки, или -1, если настройка не создана
	 */
	public static int updateConfig(Context oContext, Network oNetwork)
	{
		int nRes = -1;
		
		try 
		{
			WifiManager wifi = (WifiManager) oContext.getSystemService(Context.WIFI_SERVICE);
			
			WifiConfiguration oWifiConfig = oNetwork.getWifiConfig();		
			nRes = wifi.updateNetwork(oWifiConfig);
		}
		catch (Exception e)
		{
			Log.e("Exception: "+e.getMessage());
			e.printStackTrace();
			nRes = -1;
		}		
		return nRes;
	}	
	
	/**
	 * Удаляет информацию о сети из конфигурации телефона
	 * @param oContext контекст
	 * @param oNetwork информация о сети
	 * @param bForced не используется
	 */
	public static void removeFromConfig(Context oContext, Network oNetwork, boolean bForced)
	{
        try 
        {
        	WifiManager wifi = (WifiManager) oContext.getSystemService(Context.WIFI_SERVICE);
			int nId = getNetworkConfigurationId(oContext, oNetwork);
			if(nId!=-1)
			{
				wifi.removeNetwork(nId);
				DBNetworksInSystem.getInstance(oContext).deleteNetwork(oNetwork);
			}
			oNetwork.setRemoveFromConfig(false);
			oNetwork.setConfigured(false);
		} catch (Exception e) 
		{
			Log.e("Exception: " + e.getMessage());
			e.printStackTrace();
		}
	}	
}
