package com.ixmeno.wifi.gui.map.utils;

import org.mapsforge.core.model.LatLong;

/**
 * Reports a new view of the map: its zoom and its corners.
 */
public interface OnCameraChangeListener
{
	void onCameraChange(byte zoom, LatLong northeast, LatLong southwest);
}
