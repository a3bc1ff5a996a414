package com.ixmeno.lib.gui.utils;

import android.graphics.Bitmap;

import java.util.HashMap;

/**
 * Street view pictures of points, keyed by point key, kept while the map screen is shown.
 */
public class StreeViewCache
{
	private static final HashMap<String, Bitmap> aPictures = new HashMap<String, Bitmap>();

	public static synchronized Bitmap get(String sKey)
	{
		return aPictures.get(sKey);
	}

	public static synchronized void put(String sKey, Bitmap oPicture)
	{
		aPictures.put(sKey, oPicture);
	}

	/**
	 * Forgets every picture.
	 */
	public static synchronized void destroy()
	{
		aPictures.clear();
	}
}
