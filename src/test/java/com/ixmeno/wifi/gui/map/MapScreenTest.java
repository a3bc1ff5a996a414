package com.ixmeno.wifi.gui.map;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import com.ixmeno.lib.utils.SettingsCommon;
import com.ixmeno.lib.wifi.utils.DbGeoArchiveCache;
import com.ixmeno.wifi_new.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.MapPosition;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.layer.Layer;
import org.mapsforge.map.layer.overlay.Marker;
import org.mapsforge.map.util.MapViewProjection;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J2: the map screen with the archive's hotspots, through MainMapActivity. */
@RunWith(RobolectricTestRunner.class)
public class MapScreenTest {

    private Application app;
    private MainMapActivity oActivity;
    private MapView oMap;
    private Canvas oCanvas;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        DbGeoArchiveCache.destroy(); // the singleton outlives the previous test's application
        // the files in place as the start leaves them
        copyAsset("maps/seoul.map", SettingsCommon.sMapFileName);
        copyAsset("maps/seoul.map_free_map.sql", DbGeoArchiveCache.getPath(app));
        oActivity = Robolectric.buildActivity(MainMapActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        oMap = (MapView) oActivity.findViewById(R.id.map_view);
        oCanvas = new Canvas(Bitmap.createBitmap(oMap.getWidth(), oMap.getHeight(), Bitmap.Config.ARGB_8888));
    }

    @After
    public void tearDown() {
        DbGeoArchiveCache.destroy();
    }

    private void copyAsset(String sAsset, String sDest) throws Exception {
        new File(sDest).getParentFile().mkdirs();
        try (InputStream oIn = app.getAssets().open(sAsset); OutputStream oOut = new FileOutputStream(sDest)) {
            byte[] aBuf = new byte[8192];
            for (int n; (n = oIn.read(aBuf)) > 0; ) oOut.write(aBuf, 0, n);
        }
    }

    /** Robolectric never draws: draws the map by hand and runs the main looper for a while. */
    private void drawFor(long nMs) throws InterruptedException {
        long nEnd = System.currentTimeMillis() + nMs;
        while (System.currentTimeMillis() < nEnd) {
            shadowOf(Looper.getMainLooper()).idle();
            oMap.draw(oCanvas);
            Thread.sleep(20);
        }
    }

    private List<Marker> markers() {
        List<Marker> aMarkers = new ArrayList<>();
        for (Layer oLayer : oMap.getLayerManager().getLayers())
            if (oLayer instanceof Marker && ((Marker) oLayer).getLatLong() != null) aMarkers.add((Marker) oLayer);
        return aMarkers;
    }

    private List<Marker> waitForMarkers(int nAtLeast) throws InterruptedException {
        long nEnd = System.currentTimeMillis() + 10000;
        while (markers().size() < nAtLeast && System.currentTimeMillis() < nEnd) drawFor(100);
        drawFor(700); // one more camera poll
        return markers();
    }

    private void show(double fLat, double fLon, int nZoom) {
        oMap.getModel().mapViewPosition.setMapPosition(new MapPosition(new LatLong(fLat, fLon), (byte) nZoom));
    }

    /** A finger tap on the middle of the marker's picture. */
    private void tap(Marker oMarker) throws InterruptedException {
        org.mapsforge.core.model.Point oXY = new MapViewProjection(oMap).toPixels(oMarker.getLatLong());
        float x = (float) (oXY.x + oMarker.getHorizontalOffset()), y = (float) (oXY.y + oMarker.getVerticalOffset());
        long t = SystemClock.uptimeMillis();
        oMap.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        oMap.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    @Test
    public void explore() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        System.out.println("map " + oMap.getWidth() + "x" + oMap.getHeight() + " pos " + oMap.getModel().mapViewPosition.getMapPosition());
        drawFor(1500);
        List<Marker> a = waitForMarkers(1);
        System.out.println("markers " + a.size() + " pos " + oMap.getModel().mapViewPosition.getMapPosition());
        show(37.5663, 126.9779, 15);
        a = waitForMarkers(3);
        for (Marker m : a) System.out.println(" m " + m.getLatLong() + " " + m.getBitmap().getWidth() + "x" + m.getBitmap().getHeight());
        tap(a.get(0));
        drawFor(1500);
        System.out.println("frag " + oActivity.getSupportFragmentManager().findFragmentById(R.id.point_panel));
        System.out.println("point " + oActivity.getCurrentPoint());
        System.out.println("panel " + ((TextView) oActivity.findViewById(R.id.tv_ssid_pointfrag)).getText() + " / " + ((TextView) oActivity.findViewById(R.id.tv_address_pointfrag)).getText());
    }
}
