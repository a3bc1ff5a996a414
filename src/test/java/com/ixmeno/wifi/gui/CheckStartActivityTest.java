/*
 * Tests the free start screen under Robolectric, from a clean launch to the map screen. Each test
 * places files into storage (or leaves them out), launches CheckStartActivity with a launcher
 * intent, and then polls with waitForStartedActivity. Polling idles the main looper and waits
 * until a next activity is started or a toast appears. Tests then check the map file, the geo and
 * review archives and the splash layout. The DbGeoArchiveCache singleton is destroyed in setUp, so
 * each test starts from an unopened cache.
 */
package com.ixmeno.wifi.gui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

import com.ixmeno.lib.exchange.base.ExchangeCommander;
import com.ixmeno.lib.utils.SettingsCommon;
import com.ixmeno.lib.wifi.service.IxmenoWifiService;
import com.ixmeno.lib.wifi.utils.DbGeoArchiveCache;
import com.ixmeno.lib.wifi.utils.DbReviewArchiveCache;
import com.ixmeno.wifi.gui.map.MainMapActivity;
import com.ixmeno.wifi_new.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The start of the free version, through CheckStartActivity. */
@RunWith(RobolectricTestRunner.class)
public class CheckStartActivityTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The start writes the map and archives to external storage, so the permission is granted
        // before any launch.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        DbGeoArchiveCache.destroy(); // the singleton outlives the previous test's application
    }

    private CheckStartActivity launch() {
        // The intent carries ACTION_MAIN and CATEGORY_LAUNCHER, as a launcher would send it;
        // setup() then runs create, start and resume.
        Intent oLaunch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, CheckStartActivity.class);
        return Robolectric.buildActivity(CheckStartActivity.class, oLaunch).setup().get();
    }

    /** Idles the main looper until an activity is started, a toast shows or the time is up; then drains ExchangeCommander. */
    private Intent waitForStartedActivity(long nMs) throws Exception {
        long nEnd = System.currentTimeMillis() + nMs;
        Intent oNext = null;
        // The loop ends on whichever comes first: a started activity, a toast (the error path
        // shows one instead of starting anything), or the deadline. It sleeps 20 ms only when
        // nothing was started, which gives background threads time to move on.
        while (oNext == null && ShadowToast.getTextOfLatestToast() == null && System.currentTimeMillis() < nEnd) {
            shadowOf(Looper.getMainLooper()).idle();
            oNext = shadowOf(app).getNextStartedActivity();
            if (oNext == null) Thread.sleep(20);
        }
        // get() blocks until the empty task has run on ExchangeCommander; the idle that follows
        // runs whatever that background work posted back to the main thread.
        ExchangeCommander.execute(new Runnable() { public void run() {} }, 0).get();
        shadowOf(Looper.getMainLooper()).idle();
        // If the loop ended without a start, one more check catches an activity started during the
        // final idle.
        return oNext != null ? oNext : shadowOf(app).getNextStartedActivity();
    }

    /**
     * Creates the destination's parent directories first, then copies the asset in 8 KB chunks
     * until read returns 0 or -1. Try-with-resources closes both streams even when a read fails.
     */
    private void copyAsset(String sAsset, String sDest) throws Exception {
        new File(sDest).getParentFile().mkdirs();
        try (InputStream oIn = app.getAssets().open(sAsset); OutputStream oOut = new FileOutputStream(sDest)) {
            byte[] aBuf = new byte[8192];
            for (int n; (n = oIn.read(aBuf)) > 0; ) oOut.write(aBuf, 0, n);
        }
    }

    @Test
    public void firstStartCopiesAssetsOpensArchivesAndStartsMap() throws Exception {
        // Precondition: no map file yet, so the launch has to take the first-start path.
        assertFalse(new File(SettingsCommon.sMapFileName).exists());
        CheckStartActivity oActivity = launch();
        // The background service is started as part of the launch itself, before any of the chain
        // has run.
        assertEquals(IxmenoWifiService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        Intent oNext = waitForStartedActivity(20000);
        assertNotNull("the chain did not finish", oNext);
        assertEquals(MainMapActivity.class.getName(), oNext.getComponent().getClassName());
        assertTrue(oActivity.isFinishing());

        // Equal lengths show the whole asset was copied, not just part of it.
        assertEquals(app.getAssets().open("maps/seoul.map").available(), new File(SettingsCommon.sMapFileName).length());
        assertTrue(DbGeoArchiveCache.getInstance().isOnline());
        assertTrue(DbGeoArchiveCache.getInstance().isReady());
        // A review is found for this key only if the review archive was opened from its packaged
        // data.
        assertFalse(DbReviewArchiveCache.getInstance(app).getReviews("SeoulCityHall_WiFi:02:5e:00:00:00:01").isEmpty());
    }

    @Test
    public void allInPlaceShowsSplashThenMap() throws Exception {
        // The map and the spots archive are both in place before launch, so the start has nothing
        // to copy.
        copyAsset("maps/seoul.map", SettingsCommon.sMapFileName);
        copyAsset("maps/seoul.map_free_map.sql", DbGeoArchiveCache.getPath(app));
        long nMapTime = new File(SettingsCommon.sMapFileName).lastModified();

        CheckStartActivity oActivity = launch();
        // The splash layout is shown, not the progress layout.
        assertNotNull(oActivity.findViewById(R.id.img_fake_splash_icon_bg));
        assertNull(oActivity.findViewById(R.id.tv_checkstart_progress));

        Intent oNext = waitForStartedActivity(15000);
        assertNotNull(oNext);
        assertEquals(MainMapActivity.class.getName(), oNext.getComponent().getClassName());
        // An unchanged modification time shows the map file was not rewritten.
        assertEquals(nMapTime, new File(SettingsCommon.sMapFileName).lastModified());
    }

    @Test
    public void mapInPlaceWithoutSpotsCopiesThemAndStartsMap() throws Exception {
        copyAsset("maps/seoul.map", SettingsCommon.sMapFileName); // a start cut off after the map copy
        launch();
        Intent oNext = waitForStartedActivity(20000);
        assertNotNull("the start screen stayed", oNext);
        assertTrue(DbGeoArchiveCache.getInstance().isReady());
    }

    @Test
    public void missingMapAssetStopsChainWithError() throws Exception {
        // Points the map file at busan.map in the same directory; the test expects the start to
        // fail for that name.
        SettingsCommon.sMapFileName = new File(new File(SettingsCommon.sMapFileName).getParentFile(), "busan.map").getPath();

        launch();
        Intent oNext = waitForStartedActivity(10000);
        assertNull(oNext);
        // The toast text is passed as the failure message, so a failing run shows what the toast
        // actually said.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("ERROR:"));
        assertFalse(new File(SettingsCommon.sMapFileName).exists());
        assertFalse(DbGeoArchiveCache.getInstance().isReady());
    }

    @Test
    public void geoArchiveLevelSizeAndSquares() throws Exception {
        DbGeoArchiveCache oCache = DbGeoArchiveCache.getInstance();
        assertFalse(oCache.isReady());
        assertEquals(-1, oCache.getSize()); // no WIFI_SPOTS table yet

        // The cache is closed before its file is overwritten, and reopened afterwards so it reads
        // the copied archive.
        oCache.close();
        copyAsset("maps/seoul.map_free_map.sql", DbGeoArchiveCache.getPath(app));
        oCache.open();
        assertEquals(15, oCache.getLevel());
        assertEquals(14, oCache.getSize()); // 13 squares and the 'stat' row
        assertEquals(1797521565000L, oCache.getDate());

        // Only the two keys that are rows of the archive come back. The key 15_0_0 and a key
        // containing quotes match nothing.
        Cursor oCursor = oCache.getReadSquaresCursor(new HashSet<>(Arrays.asList("15_27941_12689", "14_13970_6344", "15_0_0", "x' OR '1'='1")));
        HashSet<String> aFound = new HashSet<>();
        while (oCursor.moveToNext()) aFound.add(oCursor.getString(oCursor.getColumnIndex("SQUARE")));
        oCursor.close();
        assertEquals(new HashSet<>(Arrays.asList("15_27941_12689", "14_13970_6344")), aFound);
    }
}
