/*
 * Keeps a Mapsforge map view filled with markers for the points of the squares in view, and keeps
 * the view inside fixed latitude and longitude limits. A Timer polls the view every 500 ms for its
 * corner coordinates and zoom. When they change, onCameraChange either pulls the view back inside
 * the limits or hands the bounds to processNewPosition, which works out the visible square ids,
 * removes markers of squares that left the view and loads the new squares from GeoManager. Markers
 * are built on the timer thread in preparePointsForMap, then added to the layers on the main
 * looper by addPointsToMap, which only then records the square as shown under the instance lock.
 * The constructor starts polling through resume, pause stops it, and setPause holds processing
 * back for a while.
 */
package com.ixmeno.wifi.gui.map.utils;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.ixmeno.lib.exchange.common.Dates;
import com.ixmeno.lib.exchange.common.Log;
import com.ixmeno.lib.gui.utils.MapBitmapFactory;
import com.ixmeno.lib.utils.Buratino;
import com.ixmeno.lib.utils.SettingsCommon;
import com.ixmeno.lib.wifi.items.Network;
import com.ixmeno.lib.wifi.items.Point;
import com.ixmeno.lib.wifi.service.units.WifiStateUnit;
import com.ixmeno.lib.wifi.utils.GeoManager;
import com.ixmeno.lib.wifi.utils.map.Square;
import com.ixmeno.wifi.gui.map.MapFragment;
import com.ixmeno.wifi.gui.map.MapsForgeMapFragment;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ScheduledExecutorService;

import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.layer.overlay.Marker;
import org.mapsforge.map.util.MapViewProjection;

public class GoogleMapGeoManager implements OnCameraChangeListener
{
	
	/**
	 * Handler on the activity's main looper; addPointsToMap posts all its layer changes through
	 * it.
	 */
	private Handler							oHandler;
	private GeoManager						oGeoManager;
	private Fragment					oParent;
	private BroadcastReceiver				oLocalReceiver;
	private MapView oMap;
	private Timer							oTimer;
	/**
	 * Zoom written to and read from the saved state; getState leaves it out while it is 0, and
	 * setState falls back to 3 when the bundle lacks it.
	 */
	private int								nSavedZoom = 0;
	private GeoManager.EPointShowModes					eMode = GeoManager.EPointShowModes.SM_ALL;
	/**
	 * Square id to square for every square whose markers addPointsToMap has added;
	 * processNewPosition diffs the visible ids against its keys, and getPoint and
	 * getPointFromPosition search it.
	 */
	private volatile HashMap<String, Square>			aShownSquares;
	/**
	 * Squares whose points may hold markers; clearMap walks it to strip them all when the zoom
	 * changes.
	 */
	private volatile HashSet<Square>					aAskedSquares;
	/**
	 * Ids restored from saved state; addSquaresToMap drops an id once that square arrives, and
	 * getState saves whatever is left.
	 */
	private volatile HashSet<String>					aWaitingSquares;
	/**
	 * Square ids fitting the last processed bounds; addSquaresToMap only draws squares listed
	 * here.
	 */
	private volatile HashSet<String>					aVisibleSquares;
	private OnMarkerClickListener onMarkerClickListener;
	private ScheduledExecutorService		oExecutor;
	private MapsForgeMapFragment mfFragment;
	private LatLong oldAcceptableCoordinates;
	private LatLong oldnortheast;
	private LatLong oldsouthwest;
	/**
	 * Limits copied from SettingsCommon at class load; onCameraChange compares rounded view edges
	 * against them, extremumCheck compares raw location coordinates.
	 */
	private static double MAX_NORTH = SettingsCommon.MAX_NORTH;
	private static double MAX_SOUTH = SettingsCommon.MAX_SOUTH;
	private static double MAX_WEST = SettingsCommon.MAX_WEST;
	private static double MAX_EAST = SettingsCommon.MAX_EAST;
	private static int MAX_DIST = 300;
	private LatLngBounds bounds;
	/**
	 * Deepest zoom used to choose squares; deeper zooms are processed as this layer and skip
	 * clearMap.
	 */
	private static int LAST_LAYER = 18;
	/**
	 * Elapsed-realtime deadline set by setPause; 0 means no hold is active.
	 */
	private long nTsToProcessPosition;
	private MapViewProjection mapViewProjection;
	private Location currentLocation;
	/**
	 * Static, so shared by every instance; nothing in this class removes entries, so it keeps the
	 * position-to-key pair of every network marker built.
	 */
	private static HashMap<LatLong, String> aSnippetMap = new HashMap<LatLong, String>();
	private WifiStateUnit.WifiScanResultCallback		oWifiScanResultCallback;
	private WifiStateUnit							oWifiStateUnit;
	/**
	 * Zoom of the last clearMap call; the poller also compares the current zoom with it.
	 */
	private byte oldzoom;
	private byte newZoom = -1;
	/**
	 * Slot for the marker being built; each one is stored in its point's oTag right after.
	 */
	private static volatile Marker oMarker = new Marker(null, null, 0, 0);
	/**
	 * Current-location marker; starts as an empty placeholder so the first redraw has something to
	 * remove.
	 */
	private  static Marker lastKnownMarker = new Marker(null, null, 0, 0);
	private static boolean wifipoint;

	
	//-------------------------------------------------------
	public GoogleMapGeoManager(MapFragment oOwner, MapView oMap, Bundle oState, boolean bStartAtInit)
	{
		// The sets are created before the parent checks, so they exist even when construction
		// stops early.
		aShownSquares = new HashMap<String, Square>();
		aAskedSquares = new HashSet<Square>();
		aVisibleSquares = new HashSet<String>();
		aWaitingSquares = new HashSet<String>();
		
		oParent = oOwner;
		
		// Without a parent fragment or its activity only the sets are made; the instance is left
		// without handler, map, GeoManager or polling timer.
		if (oParent != null)
		{
			Activity parentActivity = oParent.getActivity();
			if ((parentActivity != null) && (parentActivity.getMainLooper() != null))
			{
				oHandler = new Handler(oParent.getActivity().getMainLooper());
	
				this.oMap = oMap;
				this.onMarkerClickListener = oOwner;
				
				mapViewProjection = new MapViewProjection(oMap);
				
				Context oContext = oParent.getActivity().getApplicationContext();
				
				// The preference holds the mode's ordinal as a string; the default "0" picks the
				// first mode, a non-numeric value throws NumberFormatException and an out-of-range
				// one fails inside setMode.
				setMode(Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(oContext).getString("com.ixmeno.wifi.preference.point_show_mode", "0")));
				
				oGeoManager = new GeoManager(oContext);
				oMap.setOnTouchListener(new View.OnTouchListener()
					{
					@Override
					public boolean onTouch(View v, MotionEvent event)
						{
						// ACTION_DOWN is reported as a plain map click, which reportClick
						// forwards to onMapClick. Returning false leaves the gesture to the map
						// view, so panning and marker taps still work.
						if(onMarkerClickListener != null && event.getAction() == MotionEvent.ACTION_DOWN)
							{
								reportClick(false, false, true);	
							}
							
						// ACTION_UP also goes through reportClick but, with isMapClick false, is
						// only logged.
						if(event.getAction() == MotionEvent.ACTION_UP)
							{
								reportClick(false, false, false);	
							}
							
						return false;
						}
					});
			
				// Saved state is applied before resume, so restored zoom, mode and waiting ids are
				// in place before the first poll.
				if (oState != null)
				{
					setState(oState);
				}
				
				// Starts polling; the first tick runs 500 ms later.
				resume();
			}
			else
			{
				Log.e("parentActivity null in GoogleMapGeoManager constructor");
			}
		}
		else
		{
			Log.e("oParent null in GoogleMapGeoManager constructor");
		}
	}
	

	/**
	 * Runs on the timer thread. Edges are rounded to two decimals before the limit checks, so a
	 * north edge of 59.996 counts as 60.00, while the shifts below use the raw values.
	 */
	@Override
	public void onCameraChange(byte zoom, LatLong northeast, LatLong southwest)
	{
		newZoom = zoom;
		boolean isOverSouth = false;
		boolean isOverNorth = false;
		boolean isOverWest = false;
		boolean isOverEast = false;
		
		double roundNorth = new BigDecimal(northeast.latitude).setScale(2, RoundingMode.HALF_UP).doubleValue();
		double roundEast = new BigDecimal(northeast.longitude).setScale(2, RoundingMode.HALF_UP).doubleValue();
		double roundSouth = new BigDecimal(southwest.latitude).setScale(2, RoundingMode.HALF_UP).doubleValue();
		double roundWest = new BigDecimal(southwest.longitude).setScale(2, RoundingMode.HALF_UP).doubleValue();
		
		if(roundSouth < MAX_SOUTH)
		{
			System.out.println("south max reached");
			isOverSouth = true;
		}
		if(roundWest < MAX_WEST)
		{
			isOverWest = true;
			System.out.println("west max reached");
		}
		if(roundEast > MAX_EAST)
		{
			System.out.println("east max reached");
			isOverEast = true;
		}
		if(roundNorth > MAX_NORTH)
		{
			System.out.println("north max reached");
			isOverNorth = true;
		}
		// When the view spans the whole allowed latitude or longitude range, the zoom goes up one
		// level and nothing else happens this tick; the next poll sees the new zoom and checks
		// again.
		if((roundNorth >= MAX_NORTH && roundSouth <= MAX_SOUTH) || (roundEast >= MAX_EAST&& roundWest <= MAX_WEST))
		{
			System.out.println("too low zoom,");
			Log.d("Too low zoom");
			this.newZoom++;
			oMap.getModel().mapViewPosition.setZoomLevel(newZoom);
		}
		
		else
		{
			// Only one edge is corrected per call, in the order north, south, east, west. The
			// center is moved so the span is kept and the crossing edge lands just inside the
			// limit. Example with a north limit of 60, north edge 61 and south edge 59: difference
			// 1, center (59 - 1 + 60 - 0.001) / 2 = 58.9995, giving edges 57.9995 and 59.9995.
			if(isOverNorth)
			{
				double difference = northeast.latitude - MAX_NORTH;
				double centerLatitude = ((southwest.latitude - difference + MAX_NORTH) - 0.001)/2;
				double centerLongtitude = (northeast.longitude + southwest.longitude)/2;
				
				oMap.getModel().mapViewPosition.animateTo(new LatLong(centerLatitude, centerLongtitude));
			}
			
			else if(isOverSouth)
			{
				// Mirror of the north case: the box is shifted north by the overshoot and its
				// south edge targeted 0.001 above the limit.
				double difference = MAX_SOUTH - southwest.latitude;
				double centerLatitude = ((northeast.latitude + difference + MAX_SOUTH) + 0.001)/2;
				double centerLongtitude = (northeast.longitude + southwest.longitude)/2;		
				
				oMap.getModel().mapViewPosition.animateTo(new LatLong(centerLatitude, centerLongtitude));			
			}
			
			else if(isOverEast)
			{
				// Same shift along longitude: west by the overshoot here, east by it in the next
				// branch.
				double difference = northeast.longitude - MAX_EAST;
				double centerLatitude = (northeast.latitude + southwest.latitude)/2;
				double centerLongtitude = ((southwest.longitude - difference + MAX_EAST) - 0.001)/2;
				
				oMap.getModel().mapViewPosition.animateTo(new LatLong(centerLatitude, centerLongtitude));
			}			
			
			else if(isOverWest)
			{
				double difference = MAX_WEST - southwest.longitude;
				double centerLatitude = (northeast.latitude + southwest.latitude)/2;
				double centerLongtitude = ((northeast.longitude + difference + MAX_WEST) + 0.001)/2;
			
				oMap.getModel().mapViewPosition.animateTo(new LatLong(centerLatitude, centerLongtitude));
			}
			
			else
			{
				
				Log.d("On Camera Change. South-west corner: " + southwest + " north-east corner: " + northeast + " zoom: " + zoom);
				
				// Only this branch reaches processNewPosition; the bounds are also kept in the
				// field.
				if(southwest != null && northeast != null)
				{
					LatLng southwestLatLng = new LatLng(southwest.latitude, southwest.longitude);
					LatLng northeastLatLng = new LatLng(northeast.latitude, northeast.longitude);
					
					bounds = new LatLngBounds(southwestLatLng, northeastLatLng);
					processNewPosition(bounds, zoom);
				}
				
			
			}

		}
	}
	//-------------------------------------------------------

	
	//-------------------------------------------------------
	public void pause()
	{
		// Cancels the poller; a tick already running still finishes. resume builds a new Timer,
		// since a cancelled one cannot be scheduled again.
		if (oTimer != null)
		{
			oTimer.cancel();
			oTimer.purge();
			oTimer = null;
		}
	}
	//-------------------------------------------------------
	
	
	//-------------------------------------------------------
	public class ChangeCamPositionDetector extends TimerTask
	{
		/**
		 * Each tick reads the geo positions of the view's top-right and bottom-left pixels and the
		 * zoom, and calls onCameraChange only when one of them differs from the last values seen.
		 */
		@Override
		public void run()
		{
			if ((oMap != null) && (mapViewProjection != null))
			{
				LatLong northeast = mapViewProjection.fromPixels(oMap.getWidth(), 0);
				LatLong southwest = mapViewProjection.fromPixels(0, oMap.getHeight());
				byte currentzoom  = oMap.getModel().mapViewPosition.getZoomLevel();

					if (northeast == null || southwest == null)
					{
						Log.e("weird data frompixels northeast==null || southwest == null");
					}
					else					
					{
						// While a setPause deadline lies ahead the tick does nothing; the first
						// tick past it clears the deadline and carries on.
						if ((nTsToProcessPosition > 0) && (Dates.getElapsedRealtimeMillis() < nTsToProcessPosition))
						{
							Log.i("waiting");
						}
						else
						{
							if (nTsToProcessPosition > 0)
							{
								Log.i("clearing");
							
							nTsToProcessPosition = 0;
							}
							// oldzoom is written by clearMap, which runs only for zooms up to
							// LAST_LAYER, so at deeper zooms this check passes on every tick.
							if (!northeast.equals(oldnortheast) || !southwest.equals(oldsouthwest) || currentzoom != oldzoom)
							{
								oldnortheast = northeast;
								oldsouthwest = southwest;

								onCameraChange(currentzoom, northeast, southwest);
							}
						}
					}
				
			}
		}
	};
	//-------------------------------------------------------
	
	
	//-------------------------------------------------------
	public void resume()
	{
		// Any existing timer is cancelled first, so repeated resume calls leave only one poller
		// running.
		if (oTimer != null)
		{
			oTimer.cancel();
			oTimer.purge();
			oTimer = null;
		}

		oTimer = new Timer();
		
		oTimer.schedule(new ChangeCamPositionDetector(), 500, 500);
		
	}
	//-------------------------------------------------------

	
	//-------------------------------------------------------
	public void setMode(int nNewMode)
	{
		// The argument is an enum ordinal; a value outside the enum's range throws
		// ArrayIndexOutOfBoundsException.
		eMode = GeoManager.EPointShowModes.values()[nNewMode];
	}
	//-------------------------------------------------------


	//-------------------------------------------------------
	public int getMode()
	{
		return eMode.ordinal();
	}
	//-------------------------------------------------------

	
	//-------------------------------------------------------
	public Bundle getState()
	{
		Bundle oState = new Bundle();

		// A zoom of 0 is left out of the bundle, so setState will read 3 for it.
		if (nSavedZoom != 0)
		{
			oState.putInt("map_zoom", nSavedZoom);
		}
		oState.putInt("points_mode", eMode.ordinal());
		
		oState.putStringArray("geoman_waiting", aWaitingSquares.toArray(new String[aWaitingSquares.size()]));
		
		return oState;
	}
	//-------------------------------------------------------


	//-------------------------------------------------------
	public void setState(Bundle oState)
	{
		if (oState != null)
		{
			// Defaults: zoom 3 and mode 0 when the keys are absent.
			nSavedZoom = oState.getInt("map_zoom", 3);
			eMode = GeoManager.EPointShowModes.values()[oState.getInt("points_mode", 0)];
			
			if (oState.getStringArray("geoman_waiting") != null)
			{
				// Restored ids are added to any already waiting rather than replacing them.
				aWaitingSquares.addAll(Arrays.asList(oState.getStringArray("geoman_waiting")));
			}
		}
	}
	//-------------------------------------------------------


	//-------------------------------------------------------
	private synchronized void processNewPosition(LatLngBounds bounds, int nZoom)
	{
		// clearMap runs first, so after a zoom change the shown set is empty and every visible
		// square is loaded anew.
		if(nZoom <= LAST_LAYER)
		{
			clearMap(nZoom);
		}
		
		Log.d("marten zoom is" + nZoom);
		
		try
		{
			// The location marker is redrawn on every change; a failure is logged and processing
			// goes on.
			redrawMyLocationPoint(currentLocation);
		}
		catch(Exception e)
		{
			Log.e("AddPointsToMap error: "+e.toString());
		}

		// Example: zoom 20 with archive layer 15 gives 15; zoom 12 with the same archive layer
		// gives 12.
		int nProcessZoom = Math.min(nZoom > LAST_LAYER?LAST_LAYER:nZoom,  oGeoManager.getArchiveLayer()); //TODO поменять имя на нормальное

		// The result replaces the visible set that addSquaresToMap filters against.
		aVisibleSquares = Buratino.getFitSquares(bounds.northeast.longitude, bounds.northeast.latitude, bounds.southwest.longitude, bounds.southwest.latitude, nProcessZoom);
		
		Log.i("marten visible set: " + aVisibleSquares);

		//removing shown squares which are now invisible
		HashSet<String> aSetForRemove = new HashSet<String>(aShownSquares.keySet());
		// Ends as shown-but-not-visible (remove) and visible-but-not-shown (add). Example: shown
		// {A, B}, visible {B, C} gives remove {A} and add {C}.
		HashSet<String> aSetForAdd = new HashSet<String>();

		for (String sSquareId : aVisibleSquares)
		{
			if (aShownSquares.containsKey(sSquareId))
			{
				//continue showing this square
				aSetForRemove.remove(sSquareId);
			}
			else
			{
				//add this square to process
				aSetForAdd.add(sSquareId);

				Log.i("marten Waiting set: " + sSquareId.toString());
			}
		}
		
		//square removing
		if (aSetForRemove.size() > 0)
		{
			for (String sSquareId : aSetForRemove)
			{	

				Log.i("marten removed set: " + sSquareId.toString());
					//get points, remove tags
					clearMarkers(sSquareId);

			}
		}

		//trying to add new squares
		if (aSetForAdd.size() > 0)
		{
			// Squares are read from the archive on this thread and their markers posted to the
			// main looper; until that post runs the square is not in aShownSquares, so a poll in
			// between asks for it again.
			addSquaresToMap(oGeoManager.getArchiveSquares(aSetForAdd), "FROM DATABASE", 0);
		}
	}
	//-------------------------------------------------------
	
	//-------------------------------------------------------
	private synchronized void clearMap(int zoom)
	{
		// Acts only when the zoom differs from the previous call. It strips markers from every
		// asked square and forgets them, also as shown, so the visible ones are fetched again even
		// when the processing layer stays the same. The zoom is recorded either way.
		if (oMap != null && zoom!= oldzoom)
		{
			try
			{

				Log.i("Start clearing map");
				// Every point with a marker has it removed and its tag reset, so
				// preparePointsForMap will build a fresh marker next time.
				for(Square oSquare: aAskedSquares)
					{
						for (String sKey : oSquare.oPointsList)
						{
							Point oPoint = oSquare.oPoints.get(sKey);
							if(oPoint.oTag != null)
								{
									oMap.getLayerManager().getLayers().remove((Marker)oPoint.oTag);
									oPoint.oTag = null;
								}
						}
							
					}
				aAskedSquares.clear();
				aShownSquares.clear();
			}
			catch (Exception e)
			{
				Log.e("ClearMap Exception " + e.toString());
			}
		}
		// Recorded even when nothing was cleared.
		oldzoom = (byte) zoom;

	}
	
	/**
	 * Removes one square's markers and drops it from the shown set; called from processNewPosition
	 * under its lock. An id missing from aShownSquares gives a null square, the loop throws and
	 * the catch only logs it.
	 */
	private void clearMarkers(String sSquareId)
	{
		try
		{
		if (oMap != null)
		{
			Square oSquareForRemove = aShownSquares.get(sSquareId);
				for (String sKey : oSquareForRemove.oPointsList)
				{
					Point oPoint = oSquareForRemove.oPoints.get(sKey);
					if(oPoint.oTag != null)
						{
							oMap.getLayerManager().getLayers().remove((Marker)oPoint.oTag);
							oPoint.oTag = null;
						}
					
					
				}
				aShownSquares.remove(sSquareId);
		}
		}
		catch (Exception e)
		{
			Log.e("ClearLayer Exception " + e.toString());
		}
	}
		
			

	
	
	//-------------------------------------------------------
	private void addSquaresToMap(Square [] aSquares, String sComment, int type)
	{

		// Each arriving square clears its waiting id whether or not it is drawn; squares outside
		// the current visible set are not drawn.
		for (Square oSquare : aSquares)
		{
			if (aWaitingSquares.contains(oSquare.sId))
			{
				aWaitingSquares.remove(oSquare.sId);
			}

			if (aVisibleSquares.contains(oSquare.sId))
			{
				Log.d(" ----- adding to map.");
				//this is visible square, all right
				preparePointsForMap(oSquare, 0);
				addPointsToMap(oSquare);

			}
		}
	}
	//-------------------------------------------------------
	
	public String getSnippet(LatLong latLong)
	{
		// Linear scan for the entry nearest the given position by LatLong.distance; an empty map
		// returns the empty string, and among equal distances the first entry met wins.
		String snippet = "";
		double lastDist = Double.MAX_VALUE;;
		
		for(Map.Entry<LatLong, String> entry : aSnippetMap.entrySet())
		{
			
			if(latLong.distance(entry.getKey()) < lastDist)
			{
				lastDist = latLong.distance(entry.getKey());
				snippet = entry.getValue();
			}
			
		}	
		return snippet;
	}	
	
	
	private synchronized void preparePointsForMap(Square oSquare, int type)
	{
		// A square without a key list gets no markers, and a detached fragment stops the build
		// since bitmaps come from its resources.
		if (oSquare.oPointsList == null) return;
		
		// Any exception ends the build silently; points after it keep no marker and addPointsToMap
		// skips them.
		try
		{
			if(!(oParent.isAdded()))
			{
				return;
			}
			MapBitmapFactory oMapBitmapFactory = MapBitmapFactory.getInstance(oParent.getResources());
			
			for (String sKey : oSquare.oPointsList)
			{
				Point oPoint = oSquare.oPoints.get(sKey);
				// type 1 sets every point's nType to 4 before its bitmap is picked;
				// addSquaresToMap passes 0.
				if(type==1)
				{
					oPoint.nType = 4;
				}
				// Points that already carry a marker are left alone, so preparing a square twice
				// adds no second marker.
				if (oPoint.oTag != null)
				{
					Log.e("Tag not Empty, may be point is already on map?");
					continue;
				}
				
				if (oPoint.eType == Point.EPointType.PT_NETWORK)
				{
					Bitmap bitmap = oMapBitmapFactory.getNetworkMapsForgeBitmap(oParent.getResources(), oPoint.oProfile.eSpotType, oPoint.nType, false);
		
					// Records position to key so getSnippet can find the nearest network for a tap
					// position.
					aSnippetMap.put(new LatLong(oPoint.fY, oPoint.fX), oPoint.oID.getKey());
							
						// A vertical offset of minus half the bitmap height draws the image above
						// the point, its bottom edge on the coordinate.
						oMarker = new Marker(new LatLong(oPoint.fY, oPoint.fX), bitmap, 0, -bitmap.getHeight() / 2) 
							{
							@Override
							public boolean onTap(LatLong tapLatLong, org.mapsforge.core.model.Point layerXY, org.mapsforge.core.model.Point tapXY)
								{
								boolean bTap = false;
								// Hit test around the bitmap's center: a tap counts when within
								// half the width and half the height, each widened by 10 percent.
								// Width/2 is integer division, so a 41 by 60 bitmap gives 20 *
								// 1.10 = 22 and 30 * 1.10 = 33 pixels.
								double x = layerXY.x+getHorizontalOffset();
								double y = layerXY.y+getVerticalOffset();
							
								double marker_w = getBitmap().getWidth()/2 * 1.10;
					            double marker_h = getBitmap().getHeight()/2 * 1.10;
					            
						        double xTouch = Math.abs(x - tapXY.x);
						        double yTouch = Math.abs(y - tapXY.y);
						            
						        if (onMarkerClickListener != null && xTouch < marker_w && yTouch < marker_h)
						        {
							        onMarkerClickListener.onMarkerClick(tapLatLong, layerXY, tapXY);
									// With the marker flag set reportClick only logs; returning
									// true keeps the tap from layers below.
									reportClick(true, false, false);
							    	bTap = true;	
				    	        }
	
							        return bTap;
								}
				    		};

					}
				else
				{
					Bitmap  bitmap = oMapBitmapFactory.getBulkImageMapsForgeBitmap(oParent.getResources(), oPoint.nCount, oPoint.eType);

					// PT_BULK opens onBubbleClick; every other non-network type opens
					// onPayedBubbleClick.
					if(oPoint.eType == Point.EPointType.PT_BULK)
					{
						oMarker = new Marker(new LatLong(oPoint.fY, oPoint.fX), bitmap, 0, -bitmap.getHeight() / 2) 
						{
							@Override
							public boolean onTap(LatLong tapLatLong, org.mapsforge.core.model.Point layerXY, org.mapsforge.core.model.Point tapXY)
								{
								
								boolean bTap = false;
								double x = layerXY.x+getHorizontalOffset();
								double y = layerXY.y+getVerticalOffset();
							
								double marker_w = getBitmap().getWidth()/2 * 1.10;
					            double marker_h = getBitmap().getHeight()/2 * 1.10;
					            
						        double xTouch = Math.abs(x - tapXY.x);
						        double yTouch = Math.abs(y - tapXY.y);
						            
						        if (onMarkerClickListener != null && xTouch < marker_w && yTouch < marker_h)
						        {
							        onMarkerClickListener.onBubbleClick(tapLatLong, layerXY, tapXY);
							        reportClick(false, true, false);
							    	bTap = true;	
				    	        }
						        return bTap;
			    		
								}
				    		};
					}
					else
					{
						oMarker = new Marker(new LatLong(oPoint.fY, oPoint.fX), bitmap, 0, -bitmap.getHeight() / 2) 
						{
							@Override
							public boolean onTap(LatLong tapLatLong, org.mapsforge.core.model.Point layerXY, org.mapsforge.core.model.Point tapXY)
								{
								
								boolean bTap = false;
								double x = layerXY.x+getHorizontalOffset();
								double y = layerXY.y+getVerticalOffset();
							
								double marker_w = getBitmap().getWidth()/2 * 1.10;
					            double marker_h = getBitmap().getHeight()/2 * 1.10;
					            
						        double xTouch = Math.abs(x - tapXY.x);
						        double yTouch = Math.abs(y - tapXY.y);
						            
						        if (onMarkerClickListener != null && xTouch < marker_w && yTouch < marker_h)
						        {
							        onMarkerClickListener.onPayedBubbleClick(tapLatLong, layerXY, tapXY);
									reportClick(false, true, false);
							    	bTap = true;	
				    	        }
						        return bTap;
								
								}
				    		};
					}
				}
				
				// Stored on the point so addPointsToMap can add the marker and the clearing code
				// can remove it.
				oPoint.oTag = oMarker;
	
			}
				
		}
		catch (Exception e)
		{
		}
	}
	


/**
 * Only a plain map click (both flags false, isMapClick true) reaches the listener, as onMapClick;
 * marker, bubble and ACTION_UP reports are only logged. Exceptions from the listener, a null one
 * included, are swallowed.
 */
private void reportClick(boolean marker, boolean bubble, boolean isMapClick)
{

		Log.i("Marker: " + marker + " bubble: " + bubble + " isMapClick: " + isMapClick);

	if(!marker && !bubble  && isMapClick)
	{	
			try
			{
			onMarkerClickListener.onMapClick();
			}
			catch (Exception e)
			{
			}

		
	}

}



	//-------------------------------------------------------
	private void addPointsToMap(final Square oSquare)
	{
		// Layer changes are posted to the main looper. The square is recorded as shown and asked
		// only after its markers are added, on that same thread, under the lock that the timer
		// thread holds while it reads and clears these sets.
		oHandler.post(new Runnable()
		{
			public void run()
			{
				// A detached fragment returns before the square is recorded as shown, so the next
				// position change lists it for adding again.
				if(!(oParent.isAdded()))
				{
					return;
				}
				
				for (String sKey : oSquare.oPointsList)
				{
					// Each point has its own try, so one bad point does not stop the rest.
					try
					{						
						Point oPoint = oSquare.oPoints.get(sKey);
						
						// Only points given a marker by preparePointsForMap are added.
						if ((oPoint.oTag != null))
						{

							Marker marker = (Marker)oPoint.oTag;
							if(oMap!=null)
								{
								oMap.getLayerManager().getLayers().add((marker));
								}

						}
				
					}
					catch (Exception e)
					{
						Log.e("addPointsToMap exception " + e.toString());
					}
				}
				//dont forget set adding flag is finished	
				synchronized (GoogleMapGeoManager.this)
				{
					aShownSquares.put(oSquare.sId, oSquare);
					aAskedSquares.add(oSquare);
				}
		
			}

		});
	}
	//-------------------------------------------------------



	public synchronized void reDrawMarkers(LatLong pos, int index)
	{

		// Replaces the constructor's touch listener: this one reports ACTION_DOWN as a map click
		// without the null-listener check and drops the ACTION_UP report.
		oMap.setOnTouchListener(new View.OnTouchListener()
		{
			
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				if(event.getAction() == MotionEvent.ACTION_DOWN)
				{
					reportClick(false, false, true);	
				}
				return false;
			}
		});
		
		
		// Shows one of the points stacked on pos: markers for all of them leave the layers, then a
		// new marker is built for the one at index in this list's order and added on the calling
		// thread.
		List<Point> points = getPointFromPosition(pos);
		MapBitmapFactory oMapBitmapFactory = MapBitmapFactory.getInstance(oParent.getResources());
		
		// The other points keep oTag on their removed marker, so getPointFromPosition still lists
		// them afterwards.
		for(Point point: points)
			{
				oMap.getLayerManager().getLayers().remove((Marker) point.oTag);
			}
		
			// An index outside the list throws IndexOutOfBoundsException, which is not caught
			// here.
			Point oPoint = points.get(index);
			
			if (oPoint.eType == Point.EPointType.PT_NETWORK)
			{
				Bitmap bitmap = oMapBitmapFactory.getNetworkMapsForgeBitmap(oParent.getResources(), oPoint.oProfile.eSpotType, oPoint.nType, false);
	
				aSnippetMap.put(new LatLong(oPoint.fY, oPoint.fX), oPoint.oID.getKey());
						
					oMarker = new Marker(new LatLong(oPoint.fY, oPoint.fX), bitmap, 0, -bitmap.getHeight() / 2) 
						{
						@Override
						public boolean onTap(LatLong tapLatLong, org.mapsforge.core.model.Point layerXY, org.mapsforge.core.model.Point tapXY)
							{
							boolean bTap = false;
							double x = layerXY.x+getHorizontalOffset();
							double y = layerXY.y+getVerticalOffset();
						
							double marker_w = getBitmap().getWidth()/2 * 1.10;
				            double marker_h = getBitmap().getHeight()/2 * 1.10;
				            
					        double xTouch = Math.abs(x - tapXY.x);
					        double yTouch = Math.abs(y - tapXY.y);
					            
					        if (onMarkerClickListener != null && xTouch < marker_w && yTouch < marker_h)
					        {
						        onMarkerClickListener.onMarkerClick(tapLatLong, layerXY, tapXY);
								reportClick(true, false, false);
						    	bTap = true;	
			    	        }

						        return bTap;
							}
			    		};

				}
			else
			{
				// Here every non-network type opens onBubbleClick.
				Bitmap  bitmap = oMapBitmapFactory.getBulkImageMapsForgeBitmap(oParent.getResources(), oPoint.nCount, oPoint.eType);
					oMarker = new Marker(new LatLong(oPoint.fY, oPoint.fX), bitmap, 0, -bitmap.getHeight() / 2) 
					{
						@Override
						public boolean onTap(LatLong tapLatLong, org.mapsforge.core.model.Point layerXY, org.mapsforge.core.model.Point tapXY)
							{
							
							boolean bTap = false;
							double x = layerXY.x+getHorizontalOffset();
							double y = layerXY.y+getVerticalOffset();
						
							double marker_w = getBitmap().getWidth()/2 * 1.10;
				            double marker_h = getBitmap().getHeight()/2 * 1.10;
				            
					        double xTouch = Math.abs(x - tapXY.x);
					        double yTouch = Math.abs(y - tapXY.y);
					            
					        if (onMarkerClickListener != null && xTouch < marker_w && yTouch < marker_h)
					        {
						        onMarkerClickListener.onBubbleClick(tapLatLong, layerXY, tapXY);
						        reportClick(false, true, false);
						    	bTap = true;	
			    	        }
					        return bTap;
				    		
							}
			    		};

			}
			
			oPoint.oTag = oMarker;
			oMap.getLayerManager().getLayers().add(oMarker);

		}
		
	
	//-------------------------------------------------------
	synchronized public Point getPoint(String sPointKey)
	{
		// Returns the point with that key from the first shown square that lists it, or null when
		// none does or the search throws.
		try
		{
			for (String sSquareId : aShownSquares.keySet())
			{
				Square oSquare = aShownSquares.get(sSquareId);
				if ((oSquare != null) && (oSquare.oPointsList.contains(sPointKey)))
				{
					return oSquare.oPoints.get(sPointKey);
					
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		
		}
		
	return null;
	}
	
	
	public List<Point> getPointFromPosition(LatLong pos)
	{
			// Collects points that carry a marker and whose position equals pos exactly, across
			// all shown squares, skipping a key already taken from an earlier square. Order
			// follows aShownSquares' iteration, none found gives an empty list, and unlike
			// getPoint this runs without the lock.
			Point oPoint = null;
			List<Point> list = new ArrayList<Point>();
			List<String> keys = new ArrayList<String>();
		
			try
			{
			for (String sSquareId : aShownSquares.keySet())
			{
				Square oSquare = aShownSquares.get(sSquareId);
				if ((oSquare != null))
				{
					for(String sKey : oSquare.oPointsList)
					{
						oPoint = oSquare.oPoints.get(sKey);
						if(oPoint.oTag != null && pos.equals(oPoint.getPosition()))
						{	
							if(!keys.contains(sKey))
								{
									list.add(oPoint);
									
									keys.add(sKey);
								}
							
						}
					}
					
				}
			}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			
			}
			
			Log.d("Points list: " + list.size() + " Keys list: " + keys.size());
		
		return list;
		
		}
	
	public void addMyLocationPoint(Location location) throws Exception
	{
		// A null location throws at getLatitude and nothing is added; redrawMyLocationPoint
		// catches it.
		MapBitmapFactory oMapBitmapFactory = MapBitmapFactory.getInstance(oParent.getResources());
		Bitmap bitmap = oMapBitmapFactory.getCurrenPositionForgeBitmap(oParent.getResources(), false);
		
			Marker m = new Marker(new LatLong(location.getLatitude(), location.getLongitude()), bitmap, 0, -bitmap.getHeight() / 2) ;
			lastKnownMarker = m;
		    oMap.getLayerManager().getLayers().add(m);
	    	
	}
	
	
	public void redrawMyLocationPoint(Location loc)
	{
		try
		{
		// Removing before adding keeps a single location marker per redraw.
		if(lastKnownMarker != null)
			{
				oMap.getLayerManager().getLayers().remove(lastKnownMarker);
				addMyLocationPoint(loc);
			}
		else
		{
			addMyLocationPoint(loc);
		}
			
		}
		catch(Exception e)
		{
			Log.e("redrawMyLocationPoint error: " + e.toString());
		}
	}
	

	
public void setLocation(Location location) {
		
		// A null fix is ignored, so the last one is used at the next position change.
		if(location != null) {
			this.currentLocation = location;
		}
		
	}

	public boolean extremumCheck(Location location)
	{
		boolean isOverSouth = false;
		boolean isOverNorth = false;
		boolean isOverWest = false;
		boolean isOverEast = false;
		
		
		// Compares raw coordinates, unlike the rounded edges in onCameraChange; the result is true
		// when the location lies beyond any one limit.
		if(location.getLatitude() < MAX_SOUTH)
		{
			System.out.println("south max reached");
			isOverSouth = true;
		}

		if(location.getLongitude() < MAX_WEST)
		{
			isOverWest = true;
			System.out.println("west max reached");
		}

		if(location.getLongitude() > MAX_EAST)
		{
			System.out.println("east max reached");
			isOverEast = true;
		}

		if(location.getLatitude() > MAX_NORTH)
		{
			System.out.println("north max reached");
			isOverNorth = true;
		}
		
		
		if(isOverSouth || isOverNorth || isOverWest || isOverEast)
		{
			return true;
		}
		
		return false;
		
	}
	
	
	public byte getCurrentZoomlevel()
	{
		return oMap.getModel().mapViewPosition.getZoomLevel();
	}
	

	public void setPause(long nPause)
	{
		// Example: setPause(2000) makes the poller skip ticks for the next 2 seconds of elapsed
		// realtime; the first tick after clears it, and a later call replaces the deadline.
		nTsToProcessPosition = Dates.getElapsedRealtimeMillis() + nPause;
	}
	
	public void getVisibleNetworks()
	{
		Log.d("marten start getNearestSQuares");
		
		// The unit is fetched once and kept in the field.
		if (oWifiStateUnit == null)
		{
			oWifiStateUnit = WifiStateUnit.getInstance(oMap.getContext());
		}
		
		// The callback only logs the scan results; the field is cleared after registering it, so
		// stopWifiStateListeners has no callback of its own to drop.
		oWifiScanResultCallback = new WifiStateUnit.WifiScanResultCallback()
		{
			
			@Override
			public void OnGetScanResult(HashSet<Network> aNetworks)
			{
				Log.d("marten got scan results" + aNetworks);
			}
		};
		oWifiStateUnit.addCallback(oWifiScanResultCallback);
		oWifiScanResultCallback = null;
			
	}

	
	
	//-------------------------------------------------------
	private void stopWifiStateListeners()
	{
		oWifiScanResultCallback = null;

		// The unit is destroyed but the field keeps its reference, so a later getVisibleNetworks
		// does not fetch a new instance.
		if (oWifiStateUnit != null)
		{
			oWifiStateUnit.destroy();
		}
	}
	//-------------------------------------------------------
	
	
}
