package com.ixmeno.wifi.gui.map;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixmeno.lib.exchange.common.Log;
import com.ixmeno.lib.gui.common.GrandGoogleAnalyticsFragment;
import com.ixmeno.lib.utils.SettingsCommon;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.MapPosition;
import org.mapsforge.map.android.util.AndroidPreferences;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.layer.Layer;
import org.mapsforge.map.layer.cache.TileCache;
import org.mapsforge.map.model.MapViewPosition;
import org.mapsforge.map.model.common.PreferencesFacade;
import org.mapsforge.map.datastore.MapDataStore;
import org.mapsforge.map.reader.MapFile;
import org.mapsforge.map.rendertheme.XmlRenderTheme;

/**
 * Base class for using MapView in fragments.
 */
public abstract class MapsForgeMapFragment extends GrandGoogleAnalyticsFragment
{
	protected MapView mapView;
	protected List<TileCache> tileCaches = new ArrayList<TileCache>();

	protected void destroyLayers() 
	{
		for (Layer layer : mapView.getLayerManager().getLayers())
		{
			mapView.getLayerManager().getLayers().remove(layer);
			layer.onDestroy();
		}
	}

	protected void destroyTileCaches()
	{
		for (TileCache tileCache : this.tileCaches)
		{
			tileCache.destroy();
		}
		this.tileCaches.clear();
	}

	/**
	 * @return the zoom level for the mapview (0-20)
	 */
	protected byte getZoomLevelDefault()
	{
		return 12;
	}

	protected byte getZoomLevelMin()
	{
		return SettingsCommon.nMapMinZoom;
	}

	protected byte getZoomLevelMax()
	{
		return 20;
	}

	protected void createMapViews(View rootview)
	{
		this.mapView = getMapView(rootview);
		
		// The model reads its saved state from preferencesFacade, so createSharedPreferences()
		// must have run before this.
		this.mapView.getModel().init(this.preferencesFacade);
		this.mapView.setClickable(true);
		this.mapView.getMapScaleBar().setVisible(true);
		this.mapView.setBuiltInZoomControls(hasZoomControls());
		this.mapView.getMapZoomControls().setZoomLevelMin(getZoomLevelMin());
		this.mapView.getMapZoomControls().setZoomLevelMax(getZoomLevelMax());
		// Must follow init() so the restored center is checked first; only a (0,0) center is
		// replaced.
		initializePosition(this.mapView.getModel().mapViewPosition);
	}

	protected void destroyMapViews() 
	{
		this.mapView.destroy();
	}

	protected MapPosition getDefaultInitialPosition()
	{
		return new MapPosition(new LatLong(0, 0), getZoomLevelDefault());
	}

	protected MapPosition getInitialPosition()
	{
		MapPosition mapPosition = null;

		MapDataStore mapFile = getMapFile();
		// With no map file, or a file without a start position, the default (0,0) at zoom 12 is
		// used.
		if (mapFile != null && mapFile.startPosition() != null)
		{
			Byte startZoomLevel = mapFile.startZoomLevel();
			// The map file may give a start position without a zoom level; fall back to 12.
			if (startZoomLevel == null)
			{ startZoomLevel = 12; }
			mapPosition = new MapPosition(mapFile.startPosition(), startZoomLevel);
		}
		else
		{
			mapPosition = getDefaultInitialPosition();
		}
		// The file was opened only to read its start position.
		if (mapFile != null)
			mapFile.close();

		return mapPosition;
	}

	protected File getMapFileDirectory()
	{
		return Environment.getExternalStorageDirectory();
	}

	protected MapDataStore getMapFile()
	{
		Log.d("MAP FilePath = " + SettingsCommon.sMapFileName);
		File oFile = new File(SettingsCommon.sMapFileName);
		// A missing file yields null, and callers fall back to the default position.
		if(oFile.exists())
			return new MapFile(oFile);
		
		return null;
	}

	/**
	 * @return the preferred render scale (e.g. 2 for 512x512 px tiles, 1 for 256x256 px tiles), default is 1
	 */
	protected float getScreenRatio()
	{
		return 1.0f;
	}

	protected String getPersistableId()
	{
		return this.getClass().getSimpleName();
	}

	protected MapViewPosition initializePosition(MapViewPosition mapViewPosition)
	{
		LatLong center = mapViewPosition.getCenter();
		// A center of exactly (0,0) counts as "nothing restored". A map really left at (0,0) is
		// moved to the initial position on every start.
		if (center.equals(new LatLong(0, 0)))
		{ mapViewPosition.setMapPosition(getInitialPosition()); }

		// Zoom bounds are set after the position, so they also apply to a restored or initial
		// zoom.
		mapViewPosition.setZoomLevelMax(getZoomLevelMax());
		mapViewPosition.setZoomLevelMin(getZoomLevelMin());

		return mapViewPosition;
	}

	/**
	 * Initialize the preferencesFacade, such that settings can be serialized.
	 */
	protected void createSharedPreferences()
	{
		// The preferences file is named by the subclass's simple name. Each subclass keeps its own
		// map state, and all instances of one subclass share it.
		this.preferencesFacade = new AndroidPreferences(getActivity().getSharedPreferences(getPersistableId(), Context.MODE_PRIVATE));
	}

	@Override
	@Nullable
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		View view = inflater.inflate(getLayoutId(), container, false);

		// Order matters: preferences before the map view (init reads them), and the map view
		// before tile caches, layers and controls that attach to it.
		createSharedPreferences();
		createMapViews(view);
		createTileCaches();
		createLayers();
		createControls();

		return view;
	}


	@Override
	public void onPause() 
	{
		super.onPause();
		// The model writes into the facade first, then save() persists the facade.
		mapView.getModel().save(this.preferencesFacade);
		this.preferencesFacade.save();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		// Teardown runs in the reverse order of creation: controls, layers, caches, then the view
		// itself. The shared graphic resource cache is cleared last.
		destroyControls();
		destroyLayers();
		destroyTileCaches();
		destroyMapViews();
		AndroidGraphicFactory.clearResourceMemoryCache();
	}

	/**
	 * Called when layers need to be created.
	 */
	protected abstract void createLayers();

	/**
	 * Override this method to create custom controls for this fragment.
	 */
	protected void createControls()
	{
		// override if needed
	}

	/**
	 * Called when the tile caches need to be created.
	 */
	protected abstract void createTileCaches();

	/**
	 * Called when the controls should be destroyed.
	 */
	protected void destroyControls()
	{ 
		// override if needed
	}

	/**
	 * @return the ID of the view which contains the mapview (e.g. R.id.map_container)
	 */
	protected abstract int getMapViewId();

	/**
	 * @return the name of the map file
	 */
	protected abstract String getMapFileName();

	/**
	 * @return true if built-in zoom controls for the mapview should be drawn, false otherwise.
	 */
	protected boolean hasZoomControls()
	{
		return false;
	}

	protected void redrawLayers()
	{
		this.mapView.getLayerManager().redrawLayers();
	}

	protected void goToLocation(LatLong oLatLong, byte nZoom)
	{
		if(mapView != null)
		{
			// Does nothing before createMapViews() has set mapView.
			mapView.getModel().mapViewPosition.setCenter(oLatLong);
			mapView.getModel().mapViewPosition.setZoomLevel(nZoom);
		}
	}

	private MapView getMapView(View rootview)
	{
		// Also stores the view in mapView, so the field is set even if the return value is
		// ignored.
		this.mapView = (MapView) rootview.findViewById(getMapViewId());
		return this.mapView;
	}
	
	protected MapView getMapView()
	{
		return this.mapView;
	}

	protected abstract XmlRenderTheme getRenderTheme();

	/**
	 * @return the layout ID of the content view of this fragment (e.g. R.layout.mapviewer)
	 */
	protected abstract int getLayoutId();

	protected PreferencesFacade preferencesFacade;
	
	public static final String SETTING_TILECACHE_THREADING = "tilecache_threading";
	public static final String SETTING_TILECACHE_PERSISTENCE = "tilecache_persistence";
	public static final String SETTING_TILECACHE_QUEUESIZE = "tilecache_queuesize";
}
