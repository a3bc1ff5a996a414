package com.ixmeno.lib.wifi.service.units;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.Looper;

import com.ixmeno.lib.exchange.common.Log;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The device location from LocationManager, shared by the app (one instance). Plain callbacks
 * (the service) get rare updates from the providers other than GPS; while a forced callback (a
 * screen that shows distances) is registered, every enabled provider reports often. Callbacks run
 * on the main thread.
 */
public class GeoStateUnit
{
	public interface GeoStateCallback
	{
		void onUpdateStatus(String sProvider, int nStatus, Bundle oExtras);

		void onUpdateLocation(Location oLocation);
	}

	private static final long PLAIN_MIN_TIME = 60000;
	private static final float PLAIN_MIN_DISTANCE = 50f;
	private static final long FORCED_MIN_TIME = 1000;
	private static final float FORCED_MIN_DISTANCE = 0f;

	private static final int MODE_OFF = 0;
	private static final int MODE_PLAIN = 1;
	private static final int MODE_FORCED = 2;

	private static GeoStateUnit oInstance;

	private final LocationManager oLocationManager;
	private final CopyOnWriteArrayList<GeoStateCallback> aCallbacks = new CopyOnWriteArrayList<GeoStateCallback>();
	private final CopyOnWriteArrayList<GeoStateCallback> aForcedCallbacks = new CopyOnWriteArrayList<GeoStateCallback>();
	private volatile Location oLastLocation;
	private int nMode = MODE_OFF;

	public static synchronized GeoStateUnit getInstance(Context oContext)
	{
		if (oInstance == null)
		{
			oInstance = new GeoStateUnit(oContext.getApplicationContext());
		}
		return oInstance;
	}

	private GeoStateUnit(Context oContext)
	{
		oLocationManager = (LocationManager) oContext.getSystemService(Context.LOCATION_SERVICE);
	}

	private final LocationListener oListener = new LocationListener()
	{
		@Override
		public void onLocationChanged(Location oLocation)
		{
			oLastLocation = oLocation;
			for (GeoStateCallback oCallback : aForcedCallbacks)
			{
				oCallback.onUpdateLocation(oLocation);
			}
			for (GeoStateCallback oCallback : aCallbacks)
			{
				oCallback.onUpdateLocation(oLocation);
			}
		}

		@Override
		public void onStatusChanged(String sProvider, int nStatus, Bundle oExtras)
		{
			reportStatus(sProvider, nStatus, oExtras);
		}

		@Override
		public void onProviderEnabled(String sProvider)
		{
			reportStatus(sProvider, LocationProvider.AVAILABLE, null);
		}

		@Override
		public void onProviderDisabled(String sProvider)
		{
			reportStatus(sProvider, LocationProvider.OUT_OF_SERVICE, null);
		}
	};

	private void reportStatus(String sProvider, int nStatus, Bundle oExtras)
	{
		for (GeoStateCallback oCallback : aForcedCallbacks)
		{
			oCallback.onUpdateStatus(sProvider, nStatus, oExtras);
		}
		for (GeoStateCallback oCallback : aCallbacks)
		{
			oCallback.onUpdateStatus(sProvider, nStatus, oExtras);
		}
	}

	public void addCallback(GeoStateCallback oCallback)
	{
		if (oCallback != null)
		{
			aCallbacks.addIfAbsent(oCallback);
			updateRequests();
		}
	}

	public void removeCallback(GeoStateCallback oCallback)
	{
		aCallbacks.remove(oCallback);
		updateRequests();
	}

	/**
	 * Also hands the last known location to the callback at once, when there is one.
	 */
	public void addForcedCallback(GeoStateCallback oCallback)
	{
		if (oCallback != null)
		{
			aForcedCallbacks.addIfAbsent(oCallback);
			updateRequests();
			Location oLocation = getLastLocation();
			if (oLocation != null)
			{
				oCallback.onUpdateLocation(oLocation);
			}
		}
	}

	public void removeForcedCallback(GeoStateCallback oCallback)
	{
		aForcedCallbacks.remove(oCallback);
		updateRequests();
	}

	/**
	 * The last location reported to this unit, else the newest last known location of the
	 * providers; null when none is known or the permission is missing.
	 */
	public Location getLastLocation()
	{
		if (oLastLocation != null)
		{
			return oLastLocation;
		}
		Location oBest = null;
		try
		{
			for (String sProvider : oLocationManager.getProviders(true))
			{
				Location oLocation = oLocationManager.getLastKnownLocation(sProvider);
				if (oLocation != null && (oBest == null || oLocation.getTime() > oBest.getTime()))
				{
					oBest = oLocation;
				}
			}
		}
		catch (SecurityException e)
		{
			Log.e("GeoStateUnit: no location permission");
		}
		return oBest;
	}

	/**
	 * Stops the updates and forgets every callback; the next getInstance makes a new unit.
	 */
	public void destroy()
	{
		synchronized (GeoStateUnit.class)
		{
			aCallbacks.clear();
			aForcedCallbacks.clear();
			updateRequests();
			if (oInstance == this)
			{
				oInstance = null;
			}
		}
	}

	/**
	 * Subscribes to the providers for the strongest kind of callback registered.
	 */
	private synchronized void updateRequests()
	{
		int nNewMode = !aForcedCallbacks.isEmpty() ? MODE_FORCED : (!aCallbacks.isEmpty() ? MODE_PLAIN : MODE_OFF);
		if (nNewMode == nMode)
		{
			return;
		}
		nMode = nNewMode;
		try
		{
			oLocationManager.removeUpdates(oListener);
			if (nMode == MODE_OFF)
			{
				return;
			}
			for (String sProvider : oLocationManager.getProviders(true))
			{
				if (nMode == MODE_FORCED)
				{
					oLocationManager.requestLocationUpdates(sProvider, FORCED_MIN_TIME, FORCED_MIN_DISTANCE, oListener, Looper.getMainLooper());
				}
				else if (!LocationManager.GPS_PROVIDER.equals(sProvider))
				{
					oLocationManager.requestLocationUpdates(sProvider, PLAIN_MIN_TIME, PLAIN_MIN_DISTANCE, oListener, Looper.getMainLooper());
				}
			}
		}
		catch (SecurityException e)
		{
			// asked again on the next change of the callbacks
			Log.e("GeoStateUnit: no location permission");
			nMode = MODE_OFF;
		}
	}
}
