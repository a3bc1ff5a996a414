package com.ixmeno.lib.utils;

import java.util.HashSet;

/**
 * The square grid of the spots archive: the slippy-map tile grid, one grid per zoom. A square id
 * is "<zoom>_<x>_<y>".
 */
public class Buratino
{
	/** the Mercator projection ends at this latitude */
	private static final double MAX_LATITUDE = 85.05112878;

	/**
	 * Ids of every square at the zoom that the bounds touch. For example, zoom 15 and the bounds
	 * of Seoul City Hall (37.5663 N, 126.9779 E) give "15_27941_12689".
	 */
	public static HashSet<String> getFitSquares(double fNeLon, double fNeLat, double fSwLon, double fSwLat, int nZoom)
	{
		HashSet<String> aSquares = new HashSet<String>();
		int nMinX = lonToX(Math.min(fSwLon, fNeLon), nZoom);
		int nMaxX = lonToX(Math.max(fSwLon, fNeLon), nZoom);
		// y grows to the south, so the north edge gives the smaller y
		int nMinY = latToY(Math.max(fSwLat, fNeLat), nZoom);
		int nMaxY = latToY(Math.min(fSwLat, fNeLat), nZoom);
		for (int x = nMinX; x <= nMaxX; x++)
		{
			for (int y = nMinY; y <= nMaxY; y++)
			{
				aSquares.add(nZoom + "_" + x + "_" + y);
			}
		}
		return aSquares;
	}

	private static int lonToX(double fLon, int nZoom)
	{
		int n = 1 << nZoom;
		int x = (int) Math.floor((fLon + 180.0) / 360.0 * n);
		return Math.max(0, Math.min(n - 1, x));
	}

	private static int latToY(double fLat, int nZoom)
	{
		int n = 1 << nZoom;
		double fRad = Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, fLat)));
		double fY = (1.0 - Math.log(Math.tan(fRad) + 1.0 / Math.cos(fRad)) / Math.PI) / 2.0 * n;
		return Math.max(0, Math.min(n - 1, (int) Math.floor(fY)));
	}
}
