package com.ixmeno.lib.wifi.items;

import android.location.Location;
import android.os.Bundle;

import com.ixmeno.lib.exchange.common.Log;
import com.ixmeno.lib.items.Item;

import org.json.JSONException;
import org.json.JSONObject;
import org.mapsforge.core.model.LatLong;

import java.util.Locale;

/**
 * A point of the spots archive: a single hotspot (PT_NETWORK), a bulk of hotspots with their count
 * (PT_BULK), or a bulk that only the full version shows (PT_PAYED). fX is the longitude, fY the
 * latitude.
 */
public class Point extends Item
{
	public enum EPointType
	{
		PT_NETWORK, PT_BULK, PT_PAYED
	}

	public enum EPointSpotType
	{
		PST_UNKNOWN, PST_FREE, PST_PAYED
	}

	/**
	 * The hotspot's identity: its SSID and its key.
	 */
	public static class PointID
	{
		public String sSSID;
		private String sKey;

		public PointID(String sSSID, String sKey)
		{
			this.sSSID = sSSID;
			this.sKey = sKey;
		}

		public String getKey()
		{
			return sKey;
		}
	}

	/**
	 * What kind of spot the hotspot is.
	 */
	public static class PointProfile
	{
		public EPointSpotType eSpotType = EPointSpotType.PST_UNKNOWN;
	}

	private static final String KEY_KEY = "key";
	private static final String KEY_NAME = "name";
	private static final String KEY_ADDR = "addr";
	private static final String KEY_LAT = "lat";
	private static final String KEY_LON = "lon";
	private static final String KEY_TYPE = "type";
	private static final String KEY_SPOT = "spot";
	private static final String KEY_CNT = "cnt";

	private String sKey;
	private String sName;
	public String sAddress = "";
	public double fX;
	public double fY;
	public EPointType eType = EPointType.PT_NETWORK;
	/** the pin variant of a hotspot marker */
	public int nType = 0;
	/** the number of hotspots of a bulk (1 for a hotspot) */
	public int nCount = 1;
	public PointID oID;
	public PointProfile oProfile = new PointProfile();
	/** the map marker that shows the point, while it is shown */
	public Object oTag;

	/** distance from the last location given to calculateLocationFrom, in metres */
	public float fDist;
	/** the same distance as text, e.g. "350 m" or "1.2 km" */
	public String sDist = "";
	/** the direction from that location to the point minus the azimuth, degrees 0..360 */
	public float fAngle;

	public Point(JSONObject oJson) throws JSONException
	{
		sKey = oJson.getString(KEY_KEY);
		sName = oJson.optString(KEY_NAME, "");
		sAddress = oJson.optString(KEY_ADDR, "");
		fY = oJson.getDouble(KEY_LAT);
		fX = oJson.getDouble(KEY_LON);
		try
		{
			eType = EPointType.valueOf(oJson.getString(KEY_TYPE));
		}
		catch (IllegalArgumentException e)
		{
			throw new JSONException("unknown point type " + oJson.optString(KEY_TYPE));
		}
		oProfile.eSpotType = parseSpotType(oJson.optString(KEY_SPOT, null));
		nCount = oJson.optInt(KEY_CNT, 1);
		oID = new PointID(sName, sKey);
	}

	public Point(Bundle oState)
	{
		sKey = oState.getString(KEY_KEY, "");
		sName = oState.getString(KEY_NAME, "");
		sAddress = oState.getString(KEY_ADDR, "");
		fY = oState.getDouble(KEY_LAT);
		fX = oState.getDouble(KEY_LON);
		try
		{
			eType = EPointType.valueOf(oState.getString(KEY_TYPE, EPointType.PT_NETWORK.name()));
		}
		catch (IllegalArgumentException e)
		{
			Log.e("Point: unknown type in the state, taken as a network");
		}
		oProfile.eSpotType = parseSpotType(oState.getString(KEY_SPOT));
		nCount = oState.getInt(KEY_CNT, 1);
		oID = new PointID(sName, sKey);
	}

	private static EPointSpotType parseSpotType(String sSpot)
	{
		if (sSpot != null)
		{
			for (EPointSpotType e : EPointSpotType.values())
			{
				if (e.name().equals(sSpot))
					return e;
			}
		}
		return EPointSpotType.PST_UNKNOWN;
	}

	@Override
	public int getType()
	{
		return TYPE_POINT;
	}

	@Override
	public String getKey()
	{
		return sKey;
	}

	public String getName()
	{
		return sName;
	}

	@Override
	public Bundle getState()
	{
		Bundle oState = new Bundle();
		oState.putString(KEY_KEY, sKey);
		oState.putString(KEY_NAME, sName);
		oState.putString(KEY_ADDR, sAddress);
		oState.putDouble(KEY_LAT, fY);
		oState.putDouble(KEY_LON, fX);
		oState.putString(KEY_TYPE, eType.name());
		oState.putString(KEY_SPOT, oProfile.eSpotType.name());
		oState.putInt(KEY_CNT, nCount);
		return oState;
	}

	public JSONObject getJson()
	{
		JSONObject oJson = new JSONObject();
		try
		{
			oJson.put(KEY_KEY, sKey);
			oJson.put(KEY_NAME, sName);
			oJson.put(KEY_ADDR, sAddress);
			oJson.put(KEY_LAT, fY);
			oJson.put(KEY_LON, fX);
			oJson.put(KEY_TYPE, eType.name());
			oJson.put(KEY_SPOT, oProfile.eSpotType.name());
			oJson.put(KEY_CNT, nCount);
		}
		catch (JSONException e)
		{
			// only a NaN or infinite coordinate gets here
			Log.e("Point json: " + e.getMessage());
		}
		return oJson;
	}

	public Location getLocation()
	{
		Location oLocation = new Location("archive");
		oLocation.setLatitude(fY);
		oLocation.setLongitude(fX);
		return oLocation;
	}

	public LatLong getPosition()
	{
		return new LatLong(fY, fX);
	}

	/**
	 * Fills fDist, sDist and fAngle for a view from the location while the device points at the
	 * azimuth (degrees from north).
	 */
	public void calculateLocationFrom(Location oFrom, float fAzimuth)
	{
		float[] aResult = new float[2];
		Location.distanceBetween(oFrom.getLatitude(), oFrom.getLongitude(), fY, fX, aResult);
		fDist = aResult[0];
		if (fDist < 1000f)
			sDist = Math.round(fDist) + " m";
		else
			sDist = String.format(Locale.US, "%.1f km", fDist / 1000f);
		float fAngleNow = (fAzimuth - aResult[1]) % 360f;
		fAngle = fAngleNow < 0 ? fAngleNow + 360f : fAngleNow;
	}

	@Override
	public boolean equals(Object o)
	{
		if (this == o)
			return true;
		if (!(o instanceof Point))
			return false;
		Point oOther = (Point) o;
		return sKey != null && sKey.equals(oOther.sKey);
	}

	@Override
	public int hashCode()
	{
		return sKey == null ? 0 : sKey.hashCode();
	}

	@Override
	public String toString()
	{
		return getJson().toString();
	}
}
