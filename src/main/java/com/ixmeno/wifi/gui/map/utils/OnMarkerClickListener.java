package com.ixmeno.wifi.gui.map.utils;

import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Point;

/**
 * Taps on the map's markers: a hotspot, a bulk, a bulk of the full version, or the map itself.
 * layerXY is the marker's position on the screen, tapXY the tap's.
 */
public interface OnMarkerClickListener
{
	void onMarkerClick(LatLong tapLatLong, Point layerXY, Point tapXY);

	void onBubbleClick(LatLong tapLatLong, Point layerXY, Point tapXY);

	void onPayedBubbleClick(LatLong tapLatLong, Point layerXY, Point tapXY);

	void onMapClick();
}
