/*
 * Runs the app end to end under Robolectric and prints what a user would see. run grants
 * permissions, starts the launcher activity and each service it requested, then idles until the
 * app opens another activity, which it builds. On the map screen, useMap settles the map by
 * drawing it by hand, ranks the markers and taps the best one, repeating until a point is
 * selected, and then prints the point panel. show and dump print the view tree as a flat list of
 * visible texts and controls.
 */
package com.ixmeno.wifi;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.TextView;

import com.ixmeno.lib.wifi.items.Point;
import com.ixmeno.lib.wifi.utils.GeoManager;
import com.ixmeno.wifi.gui.map.MainMapActivity;
import com.ixmeno.wifi_new.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.layer.overlay.Marker;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The host: starts the app as a launcher and a user would under Robolectric and prints each screen.
 * Run: mvn -q test -Dtest=RunApp
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {

    /**
     * Set in run and read by useMap to build its GeoManager.
     */
    private Application app;

    @Test
    public void run() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // the user grants what the app asks for
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);

        // the launcher resolves the app's MAIN/LAUNCHER activity and starts it
        Intent oLaunch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // The resolved activity becomes the intent's explicit target; resolveActivity returns
        // null, and this line throws, when no launcher activity exists.
        oLaunch.setClassName(app, app.getPackageManager().resolveActivity(oLaunch, 0).activityInfo.name);
        Activity oScreen = Robolectric.buildActivity(activityClass(oLaunch), oLaunch).setup().get();
        show(oScreen);

        // the system starts the services the app asks for
        for (Intent oService; (oService = shadowOf(app).getNextStartedService()) != null; ) {
            @SuppressWarnings("unchecked")
            Class<? extends Service> cService = (Class<? extends Service>) Class.forName(oService.getComponent().getClassName());
            Robolectric.buildService(cService, oService).create().startCommand(0, 1);
            System.out.println("== service started: " + cService.getSimpleName());
        }

        // the start chain runs until the app opens its next screen
        Intent oNext = null;
        // Up to 30 s of idling in 20 ms steps; a toast is printed only when its text differs from
        // the last one printed.
        long nEnd = System.currentTimeMillis() + 30000;
        String sLast = "";
        while (oNext == null && System.currentTimeMillis() < nEnd) {
            shadowOf(Looper.getMainLooper()).idle();
            String sToast = ShadowToast.getTextOfLatestToast();
            if (sToast != null && !sToast.equals(sLast)) System.out.println("   toast: " + (sLast = sToast));
            // Removes and returns the next activity the app asked for, or null while there is
            // none.
            oNext = shadowOf(app).getNextStartedActivity();
            Thread.sleep(20);
        }
        if (oNext == null) {
            System.out.println("== no next screen after 30 s");
            show(oScreen);
            return;
        }
        System.out.println("== " + oScreen.getClass().getSimpleName() + " finishing=" + oScreen.isFinishing()
                + ", starts " + oNext.getComponent().getClassName());

        ActivityController<? extends Activity> oMapController = Robolectric.buildActivity(activityClass(oNext), oNext).setup();
        shadowOf(Looper.getMainLooper()).idle();
        show(oMapController.get());
        if (oMapController.get() instanceof MainMapActivity) useMap((MainMapActivity) oMapController.get());
        oMapController.pause().stop().destroy(); // stops the map's camera poll
    }

    /** Prints the map's view and its markers, taps the first hotspot on screen (else a bulk, which zooms in) until the point panel opens. */
    private void useMap(MainMapActivity oActivity) throws InterruptedException {
        MapView oMap = (MapView) oActivity.findViewById(R.id.map_view);
        GeoManager oGeo = new GeoManager(app);
        // At most 6 taps; the loop ends early once the activity has a current point.
        for (int nTaps = 0; nTaps < 6 && oActivity.getCurrentPoint() == null; nTaps++) {
            java.util.List<Marker> aMarkers = settle(oMap);
            org.mapsforge.core.model.MapPosition oPosition = oMap.getModel().mapViewPosition.getMapPosition();
            System.out.println("== map " + oMap.getWidth() + "x" + oMap.getHeight() + " px, centre " + text(oPosition.latLong)
                    + ", zoom " + oPosition.zoomLevel + ", " + aMarkers.size() + " markers:");
            Marker oTap = null; // the marker to tap and its rank: 2 a hotspot, 1 a bulk
            int nTapRank = 0;
            for (Marker oMarker : aMarkers) {
                Point oPoint = hotspotAt(oGeo, oMarker.getLatLong(), oPosition.zoomLevel);
                org.mapsforge.core.model.Point oXY = new org.mapsforge.map.util.MapViewProjection(oMap).toPixels(oMarker.getLatLong());
                // Only markers whose pixel lies inside the map view can be tapped.
                boolean bOnScreen = oXY.x >= 0 && oXY.y >= 0 && oXY.x < oMap.getWidth() && oXY.y < oMap.getHeight();
                System.out.println("   marker " + text(oMarker.getLatLong()) + (bOnScreen ? "" : " (off screen)") + ": "
                        + (oPoint == null ? "no hotspot" : oPoint.eType == Point.EPointType.PT_NETWORK
                        ? "\"" + oPoint.getName() + "\" key " + oPoint.getKey() + " " + oPoint.oProfile.eSpotType
                        : oPoint.eType + " of " + oPoint.nCount + " (" + oPoint.getKey() + ")"));
                // Off-screen markers and markers without a hotspot rank 0, PT_NETWORK points rank
                // 2 and other point types rank 1. The strict comparison below keeps the first
                // marker of the best rank.
                int nRank = !bOnScreen || oPoint == null ? 0 : oPoint.eType == Point.EPointType.PT_NETWORK ? 2 : 1;
                if (nRank > nTapRank) { oTap = oMarker; nTapRank = nRank; }
            }
            // With no tappable marker, useMap returns without printing the panel.
            if (oTap == null) return;
            System.out.println("   tap marker " + text(oTap.getLatLong()));
            tap(oMap, oTap);
        }
        // Settled once more so the state after the last tap is drawn.
        settle(oMap);
        System.out.println("== point panel (current point " + (oActivity.getCurrentPoint() == null ? "none" : oActivity.getCurrentPoint().getKey()) + "):");
        dump(oActivity.findViewById(R.id.point_panel), "   ");
    }

    /** The archive's point shown at a marker's position (the square that holds it at the map's zoom). */
    private static Point hotspotAt(GeoManager oGeo, LatLong oAt, int nZoom) {
        // Zoom is capped at the archive layer, and the box given to getFitSquares is the marker's
        // single point. A point matches only at exactly the marker's position.
        for (com.ixmeno.lib.wifi.utils.map.Square oSquare : oGeo.getArchiveSquares(com.ixmeno.lib.utils.Buratino.getFitSquares(
                oAt.longitude, oAt.latitude, oAt.longitude, oAt.latitude, Math.min(nZoom, oGeo.getArchiveLayer()))))
            for (Point oPoint : oSquare.oPoints.values())
                if (oAt.equals(oPoint.getPosition())) return oPoint;
        return null;
    }

    /** Robolectric never draws: draws the map by hand until its frame is current and its markers stay the same for 1.2 s. */
    private static java.util.List<Marker> settle(MapView oMap) throws InterruptedException {
        // The canvas is sized to the map; a map with zero width or height makes createBitmap
        // throw.
        Canvas oCanvas = new Canvas(Bitmap.createBitmap(oMap.getWidth(), oMap.getHeight(), Bitmap.Config.ARGB_8888));
        java.util.List<Marker> aLast = null;
        long nStart = System.currentTimeMillis(), nSince = nStart;
        // Gives up after 15 s and returns the last marker list seen.
        while (System.currentTimeMillis() < nStart + 15000) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                oMap.draw(oCanvas);
            } catch (java.util.ConcurrentModificationException e) {
                // mapsforge draws the frame matrix unlocked while its layer thread may change it: draw again
            }
            Thread.sleep(20);
            java.util.List<Marker> aMarkers = new java.util.ArrayList<>();
            // Markers without a position are left out.
            oMap.getLayerManager().getLayers().forEach(o -> { if (o instanceof Marker && ((Marker) o).getLatLong() != null) aMarkers.add((Marker) o); });
            // The frame is current when the frame buffer holds the same map position as the view.
            boolean bFramed = oMap.getModel().mapViewPosition.getMapPosition().equals(oMap.getModel().frameBufferModel.getMapPosition());
            // Any change in the markers, or a frame that is not current, restarts the 1.2 s wait.
            // aLast starts as null, so the first pass always counts as a change, and an empty list
            // never ends the wait early.
            if (!aMarkers.equals(aLast) || !bFramed) { aLast = aMarkers; nSince = System.currentTimeMillis(); }
            else if (!aMarkers.isEmpty() && System.currentTimeMillis() - nSince > 1200) break;
        }
        return aLast;
    }

    /** A finger tap on the middle of the marker's picture. */
    private static void tap(MapView oMap, Marker oMarker) {
        org.mapsforge.core.model.Point oXY = new org.mapsforge.map.util.MapViewProjection(oMap).toPixels(oMarker.getLatLong());
        float x = (float) (oXY.x + oMarker.getHorizontalOffset()), y = (float) (oXY.y + oMarker.getVerticalOffset());
        long t = android.os.SystemClock.uptimeMillis();
        // Down and up at the same point, 50 ms apart, with the same down time.
        oMap.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        oMap.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Advances the looper clock by 500 ms so that delayed tap handling runs.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
    }

    /**
     * Locale.US keeps the dot as decimal separator whatever the default locale is.
     */
    private static String text(LatLong oAt) { return String.format(java.util.Locale.US, "%.6f,%.6f", oAt.latitude, oAt.longitude); }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent oIntent) throws ClassNotFoundException {
        return (Class<? extends Activity>) Class.forName(oIntent.getComponent().getClassName());
    }

    /** Prints the screen's title, its visible texts and controls, and an open dialog. */
    private static void show(Activity oActivity) {
        System.out.println("== screen " + oActivity.getClass().getSimpleName() + ", title \"" + oActivity.getTitle() + "\"");
        dump(oActivity.getWindow().getDecorView(), "   ");
        // Only the latest dialog is checked, and it is printed only while showing.
        Dialog oDialog = ShadowDialog.getLatestDialog();
        if (oDialog != null && oDialog.isShowing()) {
            System.out.println("   dialog:");
            dump(oDialog.getWindow().getDecorView(), "      ");
        }
    }

    private static void dump(View oView, String sIndent) {
        // Hidden views are skipped together with all their children.
        if (oView.getVisibility() != View.VISIBLE) return;
        String sId = "";
        try {
            if (oView.getId() > 0) sId = " #" + oView.getResources().getResourceEntryName(oView.getId());
        } catch (RuntimeException e) { // an id without an entry name
        }
        String sKind = oView.getClass().getSimpleName();
        if (oView instanceof Toolbar) {
            System.out.println(sIndent + "toolbar" + sId + ": \"" + ((Toolbar) oView).getTitle() + "\"");
        } else if (oView instanceof TextView) {
            CharSequence sText = ((TextView) oView).getText();
            // A clickable or Checkable text view prints even when its text is empty; other text
            // views print only when they have text.
            boolean bControl = oView.isClickable() || oView instanceof Checkable;
            if (bControl || sText.length() > 0)
                System.out.println(sIndent + (bControl ? "control " + sKind : "text") + sId + ": \"" + sText + "\""
                        + (oView instanceof Checkable ? " checked=" + ((Checkable) oView).isChecked() : ""));
        } else if (oView.isClickable() || !(oView instanceof ViewGroup) && !sId.isEmpty()) {
            System.out.println(sIndent + (oView.isClickable() ? "control " : "view ") + sKind + sId);
        }
        if (oView instanceof ViewGroup) {
            ViewGroup oGroup = (ViewGroup) oView;
            // Children keep the parent's indent, so the output is a flat list.
            for (int i = 0; i < oGroup.getChildCount(); i++) dump(oGroup.getChildAt(i), sIndent);
        }
    }
}
