package com.ixmeno.lib.wifi.utils.map;

import com.ixmeno.lib.wifi.items.Point;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One square of the spots archive with its points, listed in archive order and keyed by point key.
 */
public class Square
{
	public String sId;
	public List<String> oPointsList = new ArrayList<String>();
	public Map<String, Point> oPoints = new HashMap<String, Point>();

	public Square(String sId)
	{
		this.sId = sId;
	}

	/**
	 * A point whose key is already in the square replaces the earlier one.
	 */
	public void addPoint(Point oPoint)
	{
		if (!oPoints.containsKey(oPoint.getKey()))
		{
			oPointsList.add(oPoint.getKey());
		}
		oPoints.put(oPoint.getKey(), oPoint);
	}
}
