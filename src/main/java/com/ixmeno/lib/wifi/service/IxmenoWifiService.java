/*
 * A Wi-Fi connection service built on TemplateService. It registers a WifiStatePlugin with Plugins
 * at creation and otherwise logs lifecycle events and defers to the base class.
 */
package com.ixmeno.lib.wifi.service;

import android.content.Intent;

import com.ixmeno.lib.exchange.common.Log;
import com.ixmeno.lib.exchange.common.PacketsCommon;
import com.ixmeno.lib.exchange.common.Responce;
import com.ixmeno.lib.service.Plugins;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Базовый класс сервиса подключения к сетям
 * 
 */
public class IxmenoWifiService extends TemplateService
{

	public static final String PACKS_PREFS_NAME = "user_config";	//имя настроечного файла для запоминания настроек пользователя
	
	@Override
	public void onCreate()
	{
		Log.d("onCreate");
		
		// Plugged in before super.onCreate(), so it is already registered when the base class's
		// creation runs.
		Plugins.plug(new WifiStatePlugin());		
		
		super.onCreate();
	}
	
	@Override
	public void onDestroy()
	{
		Log.d("onDestroy");
		
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Получение пакета для загрузки настроек пользователя
	 */
	private JSONObject getUserConfigPacket()
	{
		JSONObject oRes = null;
		
		try
		{
			JSONObject oMess = new JSONObject();
			oMess.put("a", "config get");
			JSONArray oMessages = new JSONArray();
			oMessages.put(oMess);
			oRes = PacketsCommon.preparePacket(oMessages);
		} catch (JSONException e) 
		{
			e.printStackTrace();
		}		
		return oRes;
	}
	
	private void parseConfig(Responce oResponce)
	{
	}	
}
