/*
 * Drives MainMapActivity under Robolectric with a map file and a hotspot archive copied from
 * assets, then checks the markers, the point panel, camera limits, back handling, the drawer and
 * the Wi-Fi switch; two tests call GeoManager and Buratino directly without the screen.
 * Robolectric never renders, so drawFor and drawUntil paint the MapView onto an off-screen canvas
 * and pump the main looper in real time; this lets mapsforge's threads and the fragment's marker
 * work advance, and markers() then reads the result from the layer list. setUp builds a fresh
 * activity for each test, and tearDown must destroy it and the archive cache before the next one.
 */
package com.ixmeno.wifi.gui.map;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.ListView;
import android.widget.Switch;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import com.ixmeno.lib.utils.Buratino;
import com.ixmeno.lib.utils.SettingsCommon;
import com.ixmeno.lib.wifi.items.Point;
import com.ixmeno.lib.wifi.purchase.google.PurchaseNoAdvActivity;
import com.ixmeno.lib.wifi.utils.GeoManager;
import com.ixmeno.lib.wifi.utils.map.Square;
import com.ixmeno.wifi.gui.NetworksActivity;
import com.ixmeno.wifi.gui.SpeedTestActivity;
import com.ixmeno.wifi.gui.map.utils.GoogleMapGeoManager;
import com.ixmeno.lib.wifi.utils.DbGeoArchiveCache;
import com.ixmeno.wifi_new.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.MapPosition;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.layer.Layer;
import org.mapsforge.map.layer.overlay.Marker;
import org.mapsforge.map.model.MapViewPosition;
import org.mapsforge.map.util.MapViewProjection;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The map screen with the archive's hotspots, through MainMapActivity. */
@RunWith(RobolectricTestRunner.class)
public class MapScreenTest {

    private Application app;
    private ActivityController<MainMapActivity> oController;
    private MainMapActivity oActivity;
    private MapView oMap;
    /**
     * Off-screen target sized to the laid-out map view, reused by every manual draw.
     */
    private Canvas oCanvas;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        DbGeoArchiveCache.destroy(); // the singleton outlives the previous test's application
        // the files in place as the start leaves them
        copyAsset("maps/seoul.map", SettingsCommon.sMapFileName);
        // The archive goes where DbGeoArchiveCache.getPath points, so the activity reads these
        // copied hotspots.
        copyAsset("maps/seoul.map_free_map.sql", DbGeoArchiveCache.getPath(app));
        // The second destroy ensures no cache instance from before the copy is handed to the
        // activity.
        DbGeoArchiveCache.destroy();
        // setup() runs the lifecycle through resume and layout, so the map view has a size before
        // the canvas is made.
        oController = Robolectric.buildActivity(MainMapActivity.class).setup();
        oActivity = oController.get();
        // Runs the work that the activity's start posted to the main thread before views are
        // looked up.
        shadowOf(Looper.getMainLooper()).idle();
        oMap = (MapView) oActivity.findViewById(R.id.map_view);
        oCanvas = new Canvas(Bitmap.createBitmap(oMap.getWidth(), oMap.getHeight(), Bitmap.Config.ARGB_8888));
    }

    @After
    public void tearDown() {
        oController.pause().stop().destroy(); // stops the map's camera poll
        DbGeoArchiveCache.destroy();
    }

    /**
     * Copies an asset to a file in 8 KB chunks, creating parent folders first; an existing file is
     * overwritten and both streams close even when a read or write throws.
     */
    private void copyAsset(String sAsset, String sDest) throws Exception {
        new File(sDest).getParentFile().mkdirs();
        try (InputStream oIn = app.getAssets().open(sAsset); OutputStream oOut = new FileOutputStream(sDest)) {
            byte[] aBuf = new byte[8192];
            for (int n; (n = oIn.read(aBuf)) > 0; ) oOut.write(aBuf, 0, n);
        }
    }

    /** Robolectric never draws: draws the map by hand and runs the main looper for a while. */
    private void drawFor(long nMs) throws InterruptedException {
        // Wall-clock time rather than the looper's clock, because mapsforge's layer threads run in
        // real time.
        long nEnd = System.currentTimeMillis() + nMs;
        while (System.currentTimeMillis() < nEnd) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                oMap.draw(oCanvas);
            } catch (ConcurrentModificationException e) {
                // mapsforge's FrameBufferHA.draw reads the frame matrix without the lock that its layer
                // thread takes to change it; Robolectric's matrix then throws, the next round draws again
            }
            // Gives the background threads real time between rounds; drawFor(50) thus makes about
            // two or three draw rounds.
            Thread.sleep(20);
        }
    }

    private List<Marker> markers() {
        List<Marker> aMarkers = new ArrayList<>();
        // Only positioned Marker layers count, so tile and other layers are skipped.
        for (Layer oLayer : oMap.getLayerManager().getLayers())
            if (oLayer instanceof Marker && ((Marker) oLayer).getLatLong() != null) aMarkers.add((Marker) oLayer);
        return aMarkers;
    }

    private void drawUntil(BooleanSupplier oDone) throws InterruptedException {
        // Gives up after 10 seconds without failing; the caller's next assertion then reports the
        // problem.
        long nEnd = System.currentTimeMillis() + 10000;
        while (!oDone.getAsBoolean() && System.currentTimeMillis() < nEnd) drawFor(50);
    }

    /**
     * Returns whatever markers exist, even fewer than nAtLeast once the wait has timed out.
     */
    private List<Marker> waitForMarkers(int nAtLeast) throws InterruptedException {
        drawUntil(() -> markers().size() >= nAtLeast);
        return markers();
    }

    private void show(double fLat, double fLon, int nZoom) {
        // Sets centre and zoom at once, without an animation; the zoom is narrowed to a byte as
        // MapPosition takes it.
        oMap.getModel().mapViewPosition.setMapPosition(new MapPosition(new LatLong(fLat, fLon), (byte) nZoom));
    }

    /** A finger tap on the middle of the marker's picture. */
    private void tap(Marker oMarker) throws InterruptedException {
        // Projects the marker's position to view pixels; adding its offsets moves from the anchor
        // to the centre of the drawn picture.
        org.mapsforge.core.model.Point oXY = new MapViewProjection(oMap).toPixels(oMarker.getLatLong());
        float x = (float) (oXY.x + oMarker.getHorizontalOffset()), y = (float) (oXY.y + oMarker.getVerticalOffset());
        long t = SystemClock.uptimeMillis();
        // Down and up at the same point 50 ms apart make a tap rather than a drag or long press.
        oMap.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        oMap.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Advances the main looper's clock by half a second so that messages the gesture posted
        // with a delay are run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private Marker markerAt(double fLat, double fLon) {
        // LatLong equality is exact, so the coordinates given must match the archive's values
        // exactly; null when no marker sits there.
        for (Marker oMarker : markers())
            if (oMarker.getLatLong().equals(new LatLong(fLat, fLon))) return oMarker;
        return null;
    }

    private PointFragment panel() {
        return (PointFragment) oActivity.getSupportFragmentManager().findFragmentById(R.id.point_panel);
    }

    private String panelText(int nId) {
        return ((TextView) oActivity.findViewById(nId)).getText().toString();
    }

    /** Shows City Hall at the archive's layer and taps its hotspot marker. */
    private void tapCityHall() throws Exception {
        // Zoom 15 is the archive's layer, where single hotspots rather than bulks are drawn.
        show(37.5663, 126.9779, 15);
        drawUntil(() -> markerAt(37.5663, 126.9779) != null);
        tap(markerAt(37.5663, 126.9779));
        drawFor(300);
    }

    @Test
    public void hotspotsOnMapAndTapShowsPointPanel() throws Exception {
        tapCityHall();
        assertTrue(markers().size() >= 8); // the archive's hotspots in and around the view
        // The tap made this hotspot the activity's current point.
        assertEquals("SeoulCityHall_WiFi", oActivity.getCurrentPoint().getName());
        assertFalse(panel().isHidden());
        assertEquals("SeoulCityHall_WiFi", panelText(R.id.tv_ssid_pointfrag));
        assertEquals("110 Sejong-daero, Jung-gu", panelText(R.id.tv_address_pointfrag));
        assertEquals(View.VISIBLE, oActivity.findViewById(R.id.fab_info).getVisibility());
    }

    @Test
    public void gotoLocationExtraCentresTheLoadedMapOnThePoint() throws Exception {
        // The setUp activity is destroyed so a new one can be built with the goto_location extra.
        oController.pause().stop().destroy();
        // Reads the hotspot from the zoom-15 square that holds it, keyed by name and the second
        // field as the archive stores them.
        Point oHall = new GeoManager(app).getArchiveSquares(new HashSet<>(Collections.singleton("15_27941_12689")))[0]
                .oPoints.get("SeoulCityHall_WiFi:02:5e:00:00:00:01");
        Intent oIntent = new Intent(app, MainMapActivity.class).putExtra("goto_location", oHall.toString());
        oController = Robolectric.buildActivity(MainMapActivity.class, oIntent).setup();
        oMap = (MapView) oController.get().findViewById(R.id.map_view);
        MapViewPosition oPosition = oMap.getModel().mapViewPosition;
        // Until the map has loaded, the camera keeps zoom 12.
        assertEquals(12, oPosition.getZoomLevel());

        drawUntil(() -> oPosition.getZoomLevel() == 15); // onMapLoaded comes with the first frame
        // After loading, the camera is centred exactly on the point's position.
        assertEquals(oHall.getPosition(), oPosition.getCenter());
    }

    @Test
    public void belowTheLayerBulkMarkersAndTapZoomsIn() throws Exception {
        // Zoom 12 lies below the archive layer 15, so hotspots are grouped into bulk markers.
        show(37.5663, 126.9779, 12);
        List<Marker> aMarkers = waitForMarkers(1);
        assertEquals(1, aMarkers.size()); // all 9 hotspots in one bulk at zoom 12
        // The bulk sits at its own computed position, not at any single hotspot's.
        assertEquals(new LatLong(37.565789, 126.980433), aMarkers.get(0).getLatLong());

        tap(aMarkers.get(0));
        // Tapping a bulk zooms in by one level, 12 to 13, and selects no point.
        assertEquals(13, oMap.getModel().mapViewPosition.getZoomLevel());
        assertNull(oActivity.getCurrentPoint());
    }

    @Test
    public void zoomInPastTheArchiveLayerKeepsHotspots() throws Exception {
        show(37.5663, 126.9779, 15);
        drawUntil(() -> markerAt(37.5663, 126.9779) != null);
        Marker oOld = markerAt(37.5663, 126.9779);

        show(37.5663, 126.9779, 16); // still the archive's layer 15 squares
        // Waits for a different Marker object at the spot, since the zoom change rebuilds the
        // markers.
        drawUntil(() -> markerAt(37.5663, 126.9779) != null && markerAt(37.5663, 126.9779) != oOld);
        assertNotNull(markerAt(37.5663, 126.9779));
    }

    @Test
    public void reDrawMarkersPutsTheRebuiltMarkerOnTheMap() throws Exception {
        show(37.5663, 126.9779, 15);
        drawUntil(() -> markerAt(37.5663, 126.9779) != null);
        Marker oOld = markerAt(37.5663, 126.9779);
        // oGeoManager is a private field of MapFragment, so it is read by reflection from the
        // map_panel fragment.
        Field oField = MapFragment.class.getDeclaredField("oGeoManager");
        oField.setAccessible(true);
        GoogleMapGeoManager oGeo = (GoogleMapGeoManager) oField.get(oActivity.getSupportFragmentManager().findFragmentById(R.id.map_panel));

        oGeo.reDrawMarkers(new LatLong(37.5663, 126.9779), 0);
        // Checked without drawing, so reDrawMarkers must replace the marker on the calling thread.
        assertNotNull(markerAt(37.5663, 126.9779));
        assertNotSame(oOld, markerAt(37.5663, 126.9779));
    }

    @Test
    public void cameraKeptInsideSeoul() throws Exception {
        show(37.80, 126.98, 13); // north of MAX_NORTH 37.72
        MapViewPosition oPosition = oMap.getModel().mapViewPosition;
        // Waits until the camera has been pulled back south, its animation has ended, and the
        // frame buffer shows the same position, so the projection matches the drawn frame.
        drawUntil(() -> oPosition.getCenter().latitude < 37.75 && !oPosition.animationInProgress()
                && oPosition.getMapPosition().equals(oMap.getModel().frameBufferModel.getMapPosition()));
        // The top-right pixel's latitude is the visible north edge.
        double fNorth = new MapViewProjection(oMap).fromPixels(oMap.getWidth(), 0).latitude;
        // The edge may overshoot MAX_NORTH by at most 0.005 degrees and fall short by at most
        // 0.02.
        assertTrue("north edge " + fNorth, fNorth < SettingsCommon.MAX_NORTH + 0.005 && fNorth > SettingsCommon.MAX_NORTH - 0.02);
    }

    @Test
    public void restoredPointPanelIsFilledOnTheUiThread() throws Exception {
        tapCityHall();
        FragmentManager oFm = oActivity.getSupportFragmentManager();
        // A new panel given the shown panel's saved state acts like one restored after a
        // recreation.
        PointFragment oRestored = new PointFragment();
        oRestored.setInitialSavedState(oFm.saveFragmentInstanceState(panel()));
        CountDownLatch oHold = new CountDownLatch(1); // the activity's pool waits until the panel's views exist
        // Two blocking tasks are queued ahead, so whatever the restored panel submits to the
        // executor waits until the latch opens.
        for (int i = 0; i < 2; i++) oActivity.execute(() -> { try { oHold.await(); } catch (InterruptedException e) { } });
        // commitNow builds the restored panel's views at once, before the watcher is attached.
        oFm.beginTransaction().replace(R.id.point_panel, oRestored).commitNow();
        TextView oAddress = (TextView) oRestored.getView().findViewById(R.id.tv_address_pointfrag);
        final List<Thread> aWriters = new ArrayList<>();
        // Records the thread of every change to the address text.
        oAddress.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                aWriters.add(Thread.currentThread());
            }
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            public void afterTextChanged(Editable s) {}
        });
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Releases the blockers, then shutdown and awaitTermination let every queued task finish.
        oHold.countDown();
        oActivity.getExecutor().shutdown();
        assertTrue(oActivity.getExecutor().awaitTermination(5, TimeUnit.SECONDS));
        // Runs the results that the pool's tasks posted back to the main thread.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        assertEquals("110 Sejong-daero, Jung-gu", oAddress.getText().toString());
        // At least one write happened, and every write came from the main thread.
        assertFalse(aWriters.isEmpty());
        for (Thread oWriter : aWriters)
            assertSame(Looper.getMainLooper().getThread(), oWriter);
    }

    @Test
    public void touchOnMapClosesPointPanel() throws Exception {
        tapCityHall();
        assertNotNull(oActivity.getCurrentPoint());

        long t = SystemClock.uptimeMillis();
        // A touch near the corner, away from any marker, lands on the bare map.
        oMap.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(oActivity.getCurrentPoint());
        assertTrue(panel().isHidden());
    }

    @Test
    public void backClosesDrawerThenPanelThenLeaves() throws Exception {
        tapCityHall();
        DrawerLayout oDrawer = (DrawerLayout) oActivity.findViewById(R.id.drawer_layout);
        // Opened without animation; settle still runs frames so the drawer's state settles.
        oDrawer.openDrawer(Gravity.LEFT, false);
        settle(oDrawer);
        assertTrue(oDrawer.isDrawerOpen(Gravity.LEFT));

        // The first back only closes the drawer and keeps the selected point.
        oActivity.onBackPressed();
        settle(oDrawer);
        assertFalse(oDrawer.isDrawerOpen(Gravity.LEFT));
        assertNotNull(oActivity.getCurrentPoint());

        // The second back clears the point and hides the panel, and the activity does not finish.
        oActivity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(oActivity.getCurrentPoint());
        assertTrue(panel().isHidden());
        assertFalse(oActivity.isFinishing());
    }

    /** The drawer slides on the frames of the screen: runs a second of frames by hand. */
    private static void settle(DrawerLayout oDrawer) {
        // 60 frames of 16 ms, about a second; computeScroll advances the drawer's scroller as a
        // real frame would.
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            oDrawer.computeScroll();
        }
    }

    @Test
    public void backFromAnotherScreenGetsCheckerResultOnce() throws Exception {
        // Leaving and coming back runs onStart again, as when returning from another screen.
        oController.pause().stop().restart().resume();
        ThreadPoolExecutor oPool = (ThreadPoolExecutor) oActivity.getExecutor(); // a new pool from onStart
        // The broadcast is delivered on the main thread when the looper idles.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("cchcker-chekr"));
        shadowOf(Looper.getMainLooper()).idle();
        oPool.shutdown();
        assertTrue(oPool.awaitTermination(5, TimeUnit.SECONDS));
        assertEquals(1, oPool.getCompletedTaskCount()); // one delivery, one task
    }

    @Test
    public void drawerItemsOpenTheirScreens() {
        ListView oList = (ListView) oActivity.findViewById(R.id.navigation_drawer);
        Class<?>[] aScreens = {SpeedTestActivity.class, NetworksActivity.class, PurchaseNoAdvActivity.class};
        for (int i = 0; i < aScreens.length; i++) {
            // Clicks rows 0 to 2 in turn; getNextStartedActivity consumes each started intent, so
            // each round sees only its own screen.
            oList.performItemClick(oList.getAdapter().getView(i, null, oList), i, i);
            assertEquals(aScreens[i].getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void controlPanelSwitchTogglesWifi() {
        WifiManager oWifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        Switch oSwitch = (Switch) oActivity.findViewById(R.id.swch_wifi);
        // The switch starts out matching Wi-Fi's actual state.
        assertEquals(oWifi.isWifiEnabled(), oSwitch.isChecked());
        boolean bWasOn = oWifi.isWifiEnabled();
        oSwitch.performClick();
        // One click flips Wi-Fi in the opposite direction to how it started.
        assertEquals(!bWasOn, oWifi.isWifiEnabled());
    }

    @Test
    public void squaresOfTheTileGrid() {
        // Arguments are longitude, latitude of one corner, then of the other, and a zoom; a single
        // point falls in one square named zoom_x_y.
        assertEquals(Collections.singleton("15_27941_12689"), Buratino.getFitSquares(126.9779, 37.5663, 126.9779, 37.5663, 15));
        // This box crosses one column and one row boundary at zoom 14, so it covers 2 × 2 squares.
        assertEquals(new HashSet<>(Arrays.asList("14_13970_6344", "14_13971_6344", "14_13970_6345", "14_13971_6345")),
                Buratino.getFitSquares(126.9860, 37.5670, 126.9740, 37.5590, 14));
        // At zoom 0 the whole world is the single square 0_0_0.
        assertEquals(Collections.singleton("0_0_0"), Buratino.getFitSquares(180, 90, -180, -90, 0));
    }

    @Test
    public void archiveSquaresHoldBulksBelowTheLayerAndHotspotsAtIt() {
        GeoManager oGeo = new GeoManager(app);
        // Layer 15 is where the archive holds single hotspots; lower squares hold bulks.
        assertEquals(15, oGeo.getArchiveLayer());
        Map<String, Square> aSquares = new HashMap<>();
        for (Square oSquare : oGeo.getArchiveSquares(new HashSet<>(Arrays.asList("14_13970_6344", "15_27941_12689", "15_0_0"))))
            aSquares.put(oSquare.sId, oSquare);

        // A bulk's key is bulk_ followed by its square id; this one groups 3 hotspots.
        Point oBulk = aSquares.get("14_13970_6344").oPoints.get("bulk_14_13970_6344");
        assertEquals(Point.EPointType.PT_BULK, oBulk.eType);
        assertEquals(3, oBulk.nCount);
        Point oHall = aSquares.get("15_27941_12689").oPoints.get("SeoulCityHall_WiFi:02:5e:00:00:00:01");
        assertEquals(Point.EPointType.PT_NETWORK, oHall.eType);
        assertEquals(Point.EPointSpotType.PST_FREE, oHall.oProfile.eSpotType);
        // fX holds the longitude.
        assertEquals(126.9779, oHall.fX, 1e-9);
        assertTrue(aSquares.get("15_0_0").oPointsList.isEmpty()); // no row: an empty square
    }
}
