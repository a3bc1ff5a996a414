/*
 * Tests the paid start, where the no-ads flag is set and the archives are downloaded. setUp sets
 * the flag, starts a local HTTP server on src/main/assets/maps, points SERVERS.sBaseUrl at it and
 * places the map file. Each test calls runStart, which launches CheckStartActivity and polls until
 * the next screen is started. Along the way it collects the progress dialog messages it sees.
 * tearDown restores the base URL and the flag and destroys the geo cache singleton.
 */
package com.ixmeno.wifi.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.ixmeno.lib.exchange.common.Files;
import com.ixmeno.lib.exchange.common.SERVERS;
import com.ixmeno.lib.utils.SettingsCommon;
import com.ixmeno.lib.wifi.utils.DbGeoArchiveCache;
import com.ixmeno.lib.wifi.utils.DbReviewArchiveCache;
import com.ixmeno.wifi.gui.map.MainMapActivity;
import com.ixmeno.wifi_new.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;

import standin.StandInServer;

/** The start of the paid version: with the no-ads purchase (set here, by test code) it downloads the archives. */
@RunWith(RobolectricTestRunner.class)
public class PaidStartTest
{
	/**
	 * The default base URL is captured when the test instance is created, and tearDown puts it
	 * back after setUp has redirected it.
	 */
	private final String sDefaultUrl = SERVERS.sBaseUrl;
	private Application oApp;
	private StandInServer oServer;
	/**
	 * Holds every distinct progress dialog message seen during runStart, so a message that was
	 * soon replaced can still be checked.
	 */
	private final Set<String> aDialogMessages = new HashSet<String>();

	@Before
	public void setUp() throws Exception
	{
		oApp = RuntimeEnvironment.getApplication();
		shadowOf(oApp).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		SettingsCommon.bNoAdvPurchased = true;
		// The server is started on port 0 and then asked for its port, which goes into the base
		// URL the app downloads from.
		oServer = StandInServer.start(0, new File("src/main/assets/maps"));
		SERVERS.sBaseUrl = "http://127.0.0.1:" + oServer.getPort() + "/";

		// the map is in place from an earlier (free) start
		File oMap = new File(SettingsCommon.sMapFileName);
		oMap.getParentFile().mkdirs();
		// The asset is chosen by the map file's own name under maps/, so the copy matches whatever
		// sMapFileName is.
		InputStream oIn = oApp.getAssets().open("maps/" + Files.extractFileName(SettingsCommon.sMapFileName));
		OutputStream oOut = new FileOutputStream(oMap);
		byte[] aBuf = new byte[8192];
		for (int n; (n = oIn.read(aBuf)) > 0; )
			oOut.write(aBuf, 0, n);
		oIn.close();
		oOut.close();
	}

	@After
	public void tearDown()
	{
		if (oServer != null)
			oServer.stop();
		SERVERS.sBaseUrl = sDefaultUrl;
		SettingsCommon.bNoAdvPurchased = false;
		DbGeoArchiveCache.destroy();
	}

	@Test
	public void downloadsArchivesAndOpensMap() throws Exception
	{
		Intent oNext = runStart();

		assertNotNull(oNext);
		assertEquals(MainMapActivity.class.getName(), oNext.getComponent().getClassName());
		File oDbDir = new File(Files.getExternalPath(oApp) + "/databases/");
		assertTrue(new File(oDbDir, "spots.sql.gz").length() > 0);
		assertTrue(new File(oDbDir, "reviews.sql.gz").length() > 0);
		assertTrue(DbGeoArchiveCache.getInstance().isReady());
		SQLiteDatabase oReviews = SQLiteDatabase.openDatabase(DbReviewArchiveCache.getPath(oApp), null,
				SQLiteDatabase.OPEN_READONLY);
		assertTrue(DatabaseUtils.queryNumEntries(oReviews, "REVIEWS") > 0);
		oReviews.close();
	}

	@Test
	public void failedDownloadShowsErrorAndGoesOn() throws Exception
	{
		// The server is stopped before the start, so every download fails; null keeps tearDown
		// from stopping it twice.
		oServer.stop();
		oServer = null;

		Intent oNext = runStart();

		assertTrue(aDialogMessages.contains(oApp.getString(R.string.check_start_downloading_dialog_error)));
		// A failed download leaves no spots archive behind.
		assertFalse(new File(Files.getExternalPath(oApp) + "/databases/spots.sql.gz").exists());
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("ERROR:"));
		// the chain goes on as the code says: the extract errors lead to the map all the same
		assertNotNull(oNext);
	}

	@Test
	public void firstStartCopiesMapThenDownloadsArchives() throws Exception
	{
		// Removes the map that setUp placed; the assertion checks the delete really happened, so
		// the start takes the first-start path.
		assertTrue(new File(SettingsCommon.sMapFileName).delete());

		assertNotNull(runStart());
		assertTrue(new File(Files.getExternalPath(oApp) + "/databases/spots.sql.gz").length() > 0);
		assertTrue(DbGeoArchiveCache.getInstance().isReady());
	}

	/** Starts the splash and runs its chain until it opens the next screen (at most 20 s). */
	private Intent runStart() throws InterruptedException
	{
		CheckStartActivity oActivity = Robolectric.buildActivity(CheckStartActivity.class).setup().get();
		long nEnd = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < nEnd)
		{
			// Each pass idles the main looper, records the current progress dialog's message, and
			// checks for a started activity. Between passes it sleeps 20 ms.
			shadowOf(Looper.getMainLooper()).idle();
			AlertDialog oDialog = ShadowAlertDialog.getLatestAlertDialog();
			if (oDialog instanceof ProgressDialog && shadowOf((ProgressDialog) oDialog).getMessage() != null)
				aDialogMessages.add(shadowOf((ProgressDialog) oDialog).getMessage().toString());
			Intent oNext = shadowOf(oActivity).getNextStartedActivity();
			if (oNext != null)
				return oNext;
			Thread.sleep(20);
		}
		// Null means no next screen was started within 20 s.
		return null;
	}
}
