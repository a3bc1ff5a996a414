/*
 * Shows an offline Mapsforge map drawn from the city map file and hands the hotspot markers, the
 * user's dot and the show mode to GoogleMapGeoManager. The manager is built in onActivityCreated
 * from any state saved under KEY_GEOMANAGER. Until then, the resume, save, filter and click paths
 * do nothing. Location updates from GeoStateUnit are registered in onResume only while
 * LOCATION_PERMISSION is true, and the callback is removed in onPause. The first drawn frame is
 * watched to tell the activity the map has loaded. One route line and the point it leads to are
 * kept together, and marker taps are turned back into points for MainMapActivity.
 */
package com.ixmeno.wifi.gui.map;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;

import com.google.android.gms.maps.GoogleMap;
import com.ixmeno.lib.exchange.common.Log;
import com.ixmeno.lib.gui.common.IExecutorActivity;
import com.ixmeno.lib.utils.SettingsCommon;
import com.ixmeno.lib.wifi.items.Point;
import com.ixmeno.lib.wifi.service.units.GeoStateUnit;
import com.ixmeno.lib.wifi.utils.GeoManager;
import com.ixmeno.wifi.gui.map.utils.GoogleMapGeoManager;
import com.ixmeno.wifi.gui.map.utils.OnMarkerClickListener;
import com.ixmeno.wifi_new.R;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.mapsforge.core.graphics.Paint;
import org.mapsforge.core.graphics.Style;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.MapPosition;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.android.util.AndroidUtil;
import org.mapsforge.map.datastore.MapDataStore;
import org.mapsforge.map.layer.overlay.Polyline;
import org.mapsforge.map.layer.renderer.TileRendererLayer;
import org.mapsforge.map.model.common.Observer;
import org.mapsforge.map.rendertheme.InternalRenderTheme;
import org.mapsforge.map.rendertheme.XmlRenderTheme;
import org.mapsforge.map.util.MapViewProjection;

/**
 * The offline map of the city with the hotspots of the spots archive (through
 * GoogleMapGeoManager), the user's location and a route line to the current point.
 */
public class MapFragment extends MapsForgeMapFragment implements OnMarkerClickListener {

    /**
     * Bundle key under which the geo manager's own state is saved and later restored.
     */
    private static final String KEY_GEOMANAGER = "geomanager";

    /** mirrors the fine location permission; MainMapActivity updates it after asking */
    public boolean LOCATION_PERMISSION = false;

    /**
     * Null until onActivityCreated, so every use checks it first.
     */
    private GoogleMapGeoManager oGeoManager;
    /**
     * The route line and its target are set together in openRoutes and cleared together in
     * hideRoutes. This lets setCurrentPoint tell whether the drawn route still matches the chosen
     * point.
     */
    private Polyline oRoute;
    private Point oRoutePoint;
    /**
     * Set in the observer callback, which may run off the main thread. Because it is volatile, a
     * later frame sees it set and posts nothing more.
     */
    private volatile boolean bMapLoaded = false;
    /**
     * Records whether the observer is registered, so removal happens once even though both the
     * posted runnable and onDestroy call stopFirstFrameObserver.
     */
    private boolean bFirstFrameObserved = false;
    /**
     * Brings observer and geocoder results onto the main thread, where the activity callback and
     * map moves run.
     */
    private final Handler oHandler = new Handler(Looper.getMainLooper());

    private final GeoStateUnit.GeoStateCallback oGeoCallback = new GeoStateUnit.GeoStateCallback() {
        @Override
        public void onUpdateStatus(String sProvider, int nStatus, Bundle oExtras) {
        }

        @Override
        public void onUpdateLocation(Location oLocation) {
            // Updates that arrive before the manager exists are dropped. Otherwise the manager
            // keeps the location and moves the user's dot.
            if (oGeoManager != null) {
                oGeoManager.setLocation(oLocation);
                oGeoManager.redrawMyLocationPoint(oLocation);
            }
        }
    };

    /**
     * The map counts as loaded once its first frame is drawn; then the activity hears of it once.
     */
    private final Observer oFirstFrameObserver = new Observer() {
        @Override
        public void onChange() {
            // A non-null frame buffer position is taken as the sign that the first frame has been
            // drawn.
            if (!bMapLoaded && mapView != null && mapView.getModel().frameBufferModel.getMapPosition() != null) {
                bMapLoaded = true;
                oHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The observer is removed from the main thread, outside its own onChange
                        // call.
                        stopFirstFrameObserver();
                        if (getActivity() instanceof GoogleMap.OnMapLoadedCallback) {
                            ((GoogleMap.OnMapLoadedCallback) getActivity()).onMapLoaded();
                        }
                    }
                });
            }
        }
    };

    public MapFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Read afresh on each attach so the flag starts from the real grant. onResume relies on it
        // to decide whether to listen for locations.
        LOCATION_PERMISSION = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // On a fresh start there is no saved bundle, and the manager receives null.
        Bundle oGeoState = savedInstanceState != null ? savedInstanceState.getBundle(KEY_GEOMANAGER) : null;
        oGeoManager = new GoogleMapGeoManager(this, mapView, oGeoState, true);
        // Registered here and removed either after the first frame or in onDestroy, whichever
        // comes first.
        mapView.getModel().frameBufferModel.addObserver(oFirstFrameObserver);
        bFirstFrameObserved = true;
    }

    private void stopFirstFrameObserver() {
        if (bFirstFrameObserved && mapView != null) {
            bFirstFrameObserved = false;
            mapView.getModel().frameBufferModel.removeObserver(oFirstFrameObserver);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (oGeoManager != null) {
            oGeoManager.resume();
        }
        if (LOCATION_PERMISSION) {
            GeoStateUnit.getInstance(getActivity()).addForcedCallback(oGeoCallback);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (oGeoManager != null) {
            oGeoManager.pause();
        }
        // Called even when onResume added no callback because the permission was missing.
        GeoStateUnit.getInstance(getActivity()).removeForcedCallback(oGeoCallback);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (oGeoManager != null) {
            // If the state is saved before the manager exists, no geo bundle is stored, and the
            // next start builds the manager from null.
            outState.putBundle(KEY_GEOMANAGER, oGeoManager.getState());
        }
    }

    @Override
    public void onDestroy() {
        if (oGeoManager != null) {
            oGeoManager.pause();
        }
        // Unregisters the observer when the first frame never arrived, so the frame buffer stops
        // calling into a destroyed fragment.
        stopFirstFrameObserver();
        super.onDestroy();
    }

    @Override
    protected void createTileCaches() {
        // Creates a single cache, which createLayers reads back as tileCaches.get(0). Its size
        // follows the tile size, the screen ratio and the overdraw factor.
        tileCaches.add(AndroidUtil.createTileCache(getActivity(), getPersistableId(),
                mapView.getModel().displayModel.getTileSize(), getScreenRatio(),
                mapView.getModel().frameBufferModel.getOverdrawFactor()));
    }

    @Override
    protected void createLayers() {
        MapDataStore oMapFile = getMapFile();
        // Without the map file no tile layer is added, so no base map is drawn.
        if (oMapFile == null) {
            Log.e("no map file at " + SettingsCommon.sMapFileName);
            return;
        }
        TileRendererLayer oTileLayer = new TileRendererLayer(tileCaches.get(0), oMapFile,
                mapView.getModel().mapViewPosition, AndroidGraphicFactory.INSTANCE);
        oTileLayer.setXmlRenderTheme(getRenderTheme());
        mapView.getLayerManager().getLayers().add(oTileLayer);
    }

    @Override
    protected int getMapViewId() {
        return R.id.map_view;
    }

    @Override
    protected String getMapFileName() {
        // Returns only the last path segment; for example, "/sdcard/maps/city.map" gives
        // "city.map".
        return new File(SettingsCommon.sMapFileName).getName();
    }

    @Override
    protected XmlRenderTheme getRenderTheme() {
        return InternalRenderTheme.OSMARENDER;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_map;
    }

    /**
     * Centres the map on the user's last known location at the current zoom.
     */
    public void gotoMyPlacement() {
        if (mapView != null) {
            // Before the view exists, the call does nothing.
            gotoMyPlacement(mapView.getModel().mapViewPosition.getZoomLevel());
        }
    }

    /**
     * Centres the map on the user's last known location at the zoom (kept within the map's zoom
     * limits). Nothing moves while no location is known or it lies outside the city.
     */
    public void gotoMyPlacement(int nZoom) {
        if (getActivity() == null || mapView == null) {
            return;
        }
        Location oLocation = GeoStateUnit.getInstance(getActivity()).getLastLocation();
        if (oLocation == null) {
            Log.d("gotoMyPlacement: no location known yet");
            return;
        }
        if (oGeoManager != null) {
            // extremumCheck returning true marks a location the manager treats as outside the
            // city. The map then stays where it is and the dot is not moved.
            if (oGeoManager.extremumCheck(oLocation)) {
                Log.d("gotoMyPlacement: the location is outside the city");
                return;
            }
            oGeoManager.setLocation(oLocation);
            oGeoManager.redrawMyLocationPoint(oLocation);
        }
        goToLocation(new LatLong(oLocation.getLatitude(), oLocation.getLongitude()), (byte) nZoom);
    }

    /**
     * Centres the map on the point, zoomed in at least to the archive's layer where single
     * hotspots show. A route to another point is removed; a null point only removes the route.
     */
    public void setCurrentPoint(Point oPoint) {
        // Runs before the null checks so that a null point still removes a route to another point.
        // equals decides whether the drawn route already leads to this point.
        if (oRoutePoint != null && !oRoutePoint.equals(oPoint)) {
            hideRoutes();
        }
        if (oPoint == null || mapView == null || getActivity() == null) {
            return;
        }
        byte nZoom = mapView.getModel().mapViewPosition.getZoomLevel();
        // Example: at zoom 12 with archive layer 15 the map moves to zoom 15, while at zoom 17 it
        // stays at 17.
        int nLayer = new GeoManager(getActivity().getApplicationContext()).getArchiveLayer();
        goToLocation(oPoint.getPosition(), (byte) Math.max(nZoom, nLayer));
    }

    /**
     * @return the ordinal of the points' show mode
     */
    public int getFilter() {
        // Returns 0 while the manager does not exist yet.
        return oGeoManager != null ? oGeoManager.getMode() : 0;
    }

    public void setFilter(int nMode) {
        if (oGeoManager != null) {
            oGeoManager.setMode(nMode);
        }
    }

    /**
     * Looks the text up with the Geocoder inside the city's bounds and centres the map on the
     * first place found.
     */
    public void performSearch(final String sQuery) {
        // Blank or whitespace-only queries return here, so the geocoder is never asked for them.
        if (getActivity() == null || sQuery == null || sQuery.trim().isEmpty()) {
            return;
        }
        // The application context is taken so the background job does not hold the activity.
        final Context oContext = getActivity().getApplicationContext();
        ((IExecutorActivity) getActivity()).execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // getFromLocationName blocks, hence the executor. It asks for at most one
                    // result inside the box from the city's south-west corner to its north-east
                    // corner.
                    List<Address> aFound = new Geocoder(oContext).getFromLocationName(sQuery, 1,
                            SettingsCommon.MAX_SOUTH, SettingsCommon.MAX_WEST,
                            SettingsCommon.MAX_NORTH, SettingsCommon.MAX_EAST);
                    if (aFound == null || aFound.isEmpty()) {
                        Log.d("search: nothing found for " + sQuery);
                        return;
                    }
                    final LatLong oPlace = new LatLong(aFound.get(0).getLatitude(), aFound.get(0).getLongitude());
                    // The map move is posted to the main thread. mapView is checked again because
                    // the view may be gone by then.
                    oHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mapView != null) {
                                goToLocation(oPlace, mapView.getModel().mapViewPosition.getZoomLevel());
                            }
                        }
                    });
                } catch (IOException e) {
                    // An unavailable geocoder service or network ends here, and the map stays
                    // where it is.
                    Log.e("search failed: " + e.getMessage());
                }
            }
        });
    }

    /**
     * Draws a straight line from the user's last known location to the current point.
     */
    public void openRoutes(PointFragment oPanel) {
        if (getActivity() == null || mapView == null) {
            return;
        }
        // Requires the host to be MainMapActivity.
        Point oTarget = ((MainMapActivity) getActivity()).getCurrentPoint();
        Location oLocation = GeoStateUnit.getInstance(getActivity()).getLastLocation();
        if (oTarget == null || oLocation == null) {
            Log.d("openRoutes: no " + (oTarget == null ? "point" : "location"));
            return;
        }
        // Any earlier line is removed first, so at most one route layer is on the map.
        hideRoutes();
        Paint oPaint = AndroidGraphicFactory.INSTANCE.createPaint();
        oPaint.setColor(Color.rgb(0x15, 0x65, 0xC0));
        // 6 dp in pixels; for example, 18 px at density 3.
        oPaint.setStrokeWidth(6 * getResources().getDisplayMetrics().density);
        oPaint.setStyle(Style.STROKE);
        oRoute = new Polyline(oPaint, AndroidGraphicFactory.INSTANCE);
        oRoute.getLatLongs().add(new LatLong(oLocation.getLatitude(), oLocation.getLongitude()));
        oRoute.getLatLongs().add(oTarget.getPosition());
        // Remembered so that choosing another point in setCurrentPoint removes this line.
        oRoutePoint = oTarget;
        mapView.getLayerManager().getLayers().add(oRoute);
    }

    public void hideRoutes() {
        if (oRoute != null && mapView != null) {
            mapView.getLayerManager().getLayers().remove(oRoute);
        }
        // The fields are cleared even when mapView is gone, so later calls see no route.
        oRoute = null;
        oRoutePoint = null;
    }

    /**
     * The marker's own position (layerXY) picks the hotspot; it becomes the activity's current
     * point.
     */
    @Override
    public void onMarkerClick(LatLong tapLatLong, org.mapsforge.core.model.Point layerXY, org.mapsforge.core.model.Point tapXY) {
        if (oGeoManager == null || !(getActivity() instanceof MainMapActivity)) {
            return;
        }
        // The marker's screen position is turned back into coordinates. The manager maps these to
        // a snippet and the snippet to a point. A null point leaves the selection unchanged.
        Point oPoint = oGeoManager.getPoint(oGeoManager.getSnippet(markerPosition(tapLatLong, layerXY)));
        if (oPoint != null) {
            ((MainMapActivity) getActivity()).setCurrentPoint(oPoint);
        }
    }

    /**
     * Zooms in one level on the bulk.
     */
    @Override
    public void onBubbleClick(LatLong tapLatLong, org.mapsforge.core.model.Point layerXY, org.mapsforge.core.model.Point tapXY) {
        if (mapView != null) {
            byte nZoom = mapView.getModel().mapViewPosition.getZoomLevel();
            // Centres on the bulk while zooming in; for example, from zoom 13 to zoom 14.
            mapView.getModel().mapViewPosition.setMapPosition(
                    new MapPosition(markerPosition(tapLatLong, layerXY), (byte) (nZoom + 1)));
        }
    }

    /**
     * A bulk that only the full version shows: offer the purchase.
     */
    @Override
    public void onPayedBubbleClick(LatLong tapLatLong, org.mapsforge.core.model.Point layerXY, org.mapsforge.core.model.Point tapXY) {
        if (getActivity() instanceof MainMapActivity) {
            ((MainMapActivity) getActivity()).showPurchaseDialog();
        }
    }

    /**
     * A touch on the map closes the point panel.
     */
    @Override
    public void onMapClick() {
        if (getActivity() instanceof MainMapActivity) {
            MainMapActivity oActivity = (MainMapActivity) getActivity();
            if (oActivity.getCurrentPoint() != null) {
                oActivity.setCurrentPoint(null);
            }
        }
    }

    /**
     * Falls back to the tap coordinates when the projection returns null.
     */
    private LatLong markerPosition(LatLong tapLatLong, org.mapsforge.core.model.Point layerXY) {
        LatLong oPosition = new MapViewProjection(mapView).fromPixels(layerXY.x, layerXY.y);
        return oPosition != null ? oPosition : tapLatLong;
    }
}
