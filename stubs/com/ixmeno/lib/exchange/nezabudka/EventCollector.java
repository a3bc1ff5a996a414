// Stand-in for the analytics SDK (nezabudka event collector / Google Analytics): it only logs the events it gets.
package com.ixmeno.lib.exchange.nezabudka;

import android.app.Activity;

import com.ixmeno.lib.exchange.base.nezabudka.ACTIVITIES;
import com.ixmeno.lib.exchange.common.Log;

import java.util.Map;

/**
 * Analytics events: written to the log, sent nowhere.
 */
public class EventCollector
{
	public static void createEventActivityOpen(ACTIVITIES eActivity)
	{
		Log.i("event: activity open " + eActivity);
	}

	public static void createEvent(String sName, String sValue, long nTime)
	{
		Log.i("event: " + sName + "=" + sValue + " at " + nTime);
	}

	public static void createGAEventSendPurchase(Activity oActivity, Map<String, String> aTransaction, Map<String, String> aItem)
	{
		Log.i("event: purchase " + aTransaction + " " + aItem + " from " + oActivity.getClass().getSimpleName());
	}
}
