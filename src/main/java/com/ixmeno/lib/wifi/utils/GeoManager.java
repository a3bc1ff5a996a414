package com.ixmeno.lib.wifi.utils;

import android.content.Context;
import android.database.Cursor;

import com.ixmeno.lib.exchange.common.Log;
import com.ixmeno.lib.utils.Buratino;
import com.ixmeno.lib.wifi.items.Point;
import com.ixmeno.lib.wifi.utils.map.Square;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.HashSet;
import java.util.LinkedHashMap;

/**
 * Reads the points of the spots archive square by square.
 */
public class GeoManager
{
	/**
	 * Which points the map shows; the ordinal is kept in the preferences.
	 */
	public enum EPointShowModes
	{
		SM_ALL, SM_FREE
	}

	private Context oContext;

	public GeoManager(Context oContext)
	{
		this.oContext = oContext;
	}

	/**
	 * The zoom of the archive's single hotspots; below it the archive holds bulks. 0 while the
	 * archive is not ready.
	 */
	public int getArchiveLayer()
	{
		return DbGeoArchiveCache.getInstance().getLevel();
	}

	/**
	 * The asked squares with their points. A square the archive has no row for comes back empty.
	 * Without an archive, or when reading fails, no square comes back, so they are asked again.
	 */
	public Square[] getArchiveSquares(HashSet<String> aSquareIds)
	{
		LinkedHashMap<String, Square> aSquares = new LinkedHashMap<String, Square>();
		Cursor oCursor = null;
		try
		{
			oCursor = DbGeoArchiveCache.getInstance().getReadSquaresCursor(aSquareIds);
			if (oCursor == null)
			{
				return new Square[0];
			}
			for (String sId : aSquareIds)
			{
				aSquares.put(sId, new Square(sId));
			}
			int nSquare = oCursor.getColumnIndexOrThrow("SQUARE");
			int nSpots = oCursor.getColumnIndexOrThrow("SPOTS");
			while (oCursor.moveToNext())
			{
				Square oSquare = aSquares.get(oCursor.getString(nSquare));
				if (oSquare != null)
				{
					readPoints(oSquare, oCursor.getString(nSpots));
				}
			}
		}
		catch (Exception e)
		{
			Log.e("getArchiveSquares: " + e.toString());
			return new Square[0];
		}
		finally
		{
			if (oCursor != null)
			{
				oCursor.close();
			}
		}
		return aSquares.values().toArray(new Square[aSquares.size()]);
	}

	/**
	 * Adds the points of the SPOTS JSON array to the square. A broken point is left out.
	 */
	private void readPoints(Square oSquare, String sSpots) throws JSONException
	{
		if (sSpots == null)
		{
			return;
		}
		JSONArray aSpots = new JSONArray(sSpots);
		for (int i = 0; i < aSpots.length(); i++)
		{
			try
			{
				oSquare.addPoint(new Point(aSpots.getJSONObject(i)));
			}
			catch (JSONException e)
			{
				Log.e("broken point in square " + oSquare.sId + ": " + e.getMessage());
			}
		}
	}

	/**
	 * Fills the point's empty address from its record in the archive (the square at the archive
	 * layer that holds its position) and returns the same point.
	 */
	public Point getFilledPoint(Point oPoint)
	{
		if (oPoint == null)
		{
			return null;
		}
		int nLayer = getArchiveLayer();
		if (nLayer <= 0 || !oPoint.sAddress.equals(""))
		{
			return oPoint;
		}
		Square[] aSquares = getArchiveSquares(Buratino.getFitSquares(oPoint.fX, oPoint.fY, oPoint.fX, oPoint.fY, nLayer));
		for (Square oSquare : aSquares)
		{
			Point oStored = oSquare.oPoints.get(oPoint.getKey());
			if (oStored != null)
			{
				oPoint.sAddress = oStored.sAddress;
			}
		}
		return oPoint;
	}
}
