package com.ixmeno.lib.wifi.service.units;

import android.content.Context;
import android.database.Cursor;
import android.location.Location;

import com.ixmeno.lib.exchange.common.Log;
import com.ixmeno.lib.utils.Buratino;
import com.ixmeno.lib.wifi.items.Point;
import com.ixmeno.lib.wifi.utils.DbGeoArchiveCache;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;

/**
 * The hotspots nearest to a location, read from the spots archive: the squares around the
 * location at the archive's layer (where the points are single hotspots), widened until enough
 * points are found. Each owner gets its own unit.
 */
public class NearestNetworksUnit
{
	public interface NearestNetworksCallback
	{
		void onChangeNearest();
	}

	/** the first half-side of the searched box, in degrees (about 550 m) */
	private static final double START_RADIUS = 0.005;
	/** the widest half-side, in degrees: the whole city */
	private static final double MAX_RADIUS = 0.32;
	/** no more squares than this are asked for at once */
	private static final int MAX_SQUARES = 2000;
	/** a smaller move than this (metres) does not search again */
	private static final float MIN_MOVE = 20f;

	private final int nCount;
	private final CopyOnWriteArrayList<NearestNetworksCallback> aCallbacks = new CopyOnWriteArrayList<NearestNetworksCallback>();
	private volatile Point[] aNearest = new Point[0];
	private volatile Location oLastSearched;

	public static NearestNetworksUnit getInstance(Context oContext, int nCount)
	{
		return new NearestNetworksUnit(nCount);
	}

	private NearestNetworksUnit(int nCount)
	{
		this.nCount = nCount;
	}

	public void addCallback(NearestNetworksCallback oCallback)
	{
		if (oCallback != null)
			aCallbacks.addIfAbsent(oCallback);
	}

	/**
	 * @return the nearest points of the last search, nearest first (empty before any search)
	 */
	public Point[] getNearestNetworks()
	{
		return aNearest.clone();
	}

	/**
	 * Searches the points around the location on the executor (in place without one) and reports
	 * them to the callbacks. A move of less than MIN_MOVE since the last search is ignored.
	 */
	public void setLocation(final Location oLocation, ExecutorService oExecutor)
	{
		if (oLocation == null)
			return;
		Location oLast = oLastSearched;
		if (oLast != null && oLast.distanceTo(oLocation) < MIN_MOVE)
			return;
		Runnable oSearch = new Runnable() {
			@Override
			public void run()
			{
				search(oLocation);
			}
		};
		if (oExecutor == null || oExecutor.isShutdown())
		{
			oSearch.run();
			return;
		}
		try
		{
			oExecutor.submit(oSearch);
		}
		catch (RejectedExecutionException e)
		{
			oSearch.run();
		}
	}

	private void search(Location oLocation)
	{
		DbGeoArchiveCache oArchive = DbGeoArchiveCache.getInstance();
		if (!oArchive.isReady())
		{
			Log.d("nearest: the spots archive is not ready");
			return;
		}
		oLastSearched = new Location(oLocation);
		int nLayer = oArchive.getLevel();

		LinkedHashMap<String, Point> aPoints = new LinkedHashMap<String, Point>();
		HashSet<String> aRead = new HashSet<String>();
		// Once enough points are found, the box is widened one more time: a point just outside
		// the box may be nearer than one in its corner.
		boolean bLastStep = false;
		for (double fR = START_RADIUS; fR <= MAX_RADIUS; fR *= 2)
		{
			HashSet<String> aSquares = Buratino.getFitSquares(oLocation.getLongitude() + fR,
					oLocation.getLatitude() + fR, oLocation.getLongitude() - fR,
					oLocation.getLatitude() - fR, nLayer);
			if (aSquares.size() > MAX_SQUARES)
				break;
			aSquares.removeAll(aRead);
			aRead.addAll(aSquares);
			if (!aSquares.isEmpty())
				readSquares(oArchive, aSquares, aPoints);
			if (bLastStep)
				break;
			bLastStep = aPoints.size() >= nCount;
		}

		ArrayList<Point> aSorted = new ArrayList<Point>(aPoints.values());
		for (Point oPoint : aSorted)
			oPoint.calculateLocationFrom(oLocation, 0f);
		Collections.sort(aSorted, new Comparator<Point>() {
			@Override
			public int compare(Point lhs, Point rhs)
			{
				return Double.compare(lhs.fDist, rhs.fDist);
			}
		});
		aNearest = aSorted.subList(0, Math.min(nCount, aSorted.size())).toArray(new Point[0]);
		Log.d("nearest: " + aNearest.length + " of " + aSorted.size() + " points");

		for (NearestNetworksCallback oCallback : aCallbacks)
			oCallback.onChangeNearest();
	}

	/**
	 * Adds the single hotspots (bulk points are left out) of the squares to aPoints by key.
	 */
	private static void readSquares(DbGeoArchiveCache oArchive, HashSet<String> aSquares,
			LinkedHashMap<String, Point> aPoints)
	{
		Cursor oCursor = null;
		try
		{
			oCursor = oArchive.getReadSquaresCursor(aSquares);
			if (oCursor == null)
				return;
			int nSpots = oCursor.getColumnIndexOrThrow("SPOTS");
			while (oCursor.moveToNext())
			{
				JSONArray aArr = new JSONArray(oCursor.getString(nSpots));
				for (int i = 0; i < aArr.length(); i++)
				{
					try
					{
						Point oPoint = new Point(aArr.getJSONObject(i));
						if (oPoint.eType != Point.EPointType.PT_BULK)
							aPoints.put(oPoint.getKey(), oPoint);
					}
					catch (JSONException e)
					{
						Log.e("nearest: a broken point: " + e.getMessage());
					}
				}
			}
		}
		catch (Exception e)
		{
			Log.e("nearest: reading the archive failed: " + e.getMessage());
		}
		finally
		{
			if (oCursor != null)
				oCursor.close();
		}
	}
}
