/*
 * Drives SpeedTestActivity against a StandInServer, using a SpeedTesterService binder handed over
 * through Robolectric's bindService hook. setUp shrinks the transfer sizes, records every local
 * speed report in aReports in arrival order, and builds the activity. Tests tap the dial and poll
 * with waitFor until the fragment, a toast or the reports change. Several tests compare the texts
 * on screen with values taken from the reports.
 */
package com.ixmeno.lib.wifi.speedtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import com.ixmeno.lib.exchange.common.SERVERS;
import com.ixmeno.wifi.gui.SpeedTestActivity;
import com.ixmeno.wifi_new.R;

import java.io.File;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/** The speed test through SpeedTestActivity against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class SpeedTestTest {

	private StandInServer oServer;
	private ActivityController<SpeedTestActivity> oController;
	private SpeedTestActivity oActivity;
	private final List<Intent> aReports = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		// Serves files from the app's map assets directory.
		oServer = StandInServer.start(0, new File("src/main/assets/maps"));
		SERVERS.sBaseUrl = "http://127.0.0.1:" + oServer.getPort() + "/";
		// 300 KiB is 307,200 bytes down and 200 KiB is 204,800 bytes up. These fields are static,
		// so setting them here each time undoes the larger value that backDuringTestStopsIt uses.
		SpeedTesterService.nDownloadBytes = 300 * 1024;
		SpeedTesterService.nUploadBytes = 200 * 1024;
		// Wi-Fi is the active network, so tapping the dial gives no mobile-data warning.
		setNetwork(ConnectivityManager.TYPE_WIFI);
		// Host side of bindService: Robolectric hands the service's binder to the connection.
		Application oApp = RuntimeEnvironment.getApplication();
		SpeedTesterService oService = Robolectric.setupService(SpeedTesterService.class);
		shadowOf(oApp).setComponentNameAndServiceForBindService(
				new ComponentName(oApp, SpeedTesterService.class), oService.onBind(null));
		LocalBroadcastManager.getInstance(oApp).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent i) {
				aReports.add(i);
			}
		}, new IntentFilter("local_speed_broadcast"));
		// setup runs create, start and resume.
		oController = Robolectric.buildActivity(SpeedTestActivity.class).setup();
		oActivity = oController.get();
		idle();
	}

	@After
	public void tearDown() {
		// Null when the test has already destroyed the activity itself.
		if (oController != null)
			oController.pause().stop().destroy();
		oServer.stop();
	}

	@Test
	public void tapOnDialMeasuresDownloadAndUploadAndShowsResult() throws Exception {
		tapDial();
		waitFor(resultShown());
		View v = current().getView();
		// The values shown must match the reported averages, formatted as the result screen shows
		// them.
		assertEquals(format(report("average_download")), text(v, R.id.tv_speedtest_download_result));
		assertEquals(format(report("average_upload")), text(v, R.id.tv_speedtest_upload_result));
		assertTrue(report("average_download") > 0 && report("average_upload") > 0);
		assertFalse(text(v, R.id.tv_speedtest_r).isEmpty());
	}

	@Test
	public void testEndingWhilePausedShowsResultOnResume() throws Exception {
		tapDial();
		// Paused before the test ends, so the result arrives while the screen is not resumed.
		oController.pause();
		waitFor(() -> report("average_upload") > 0);
		oController.resume();
		idle();
		assertTrue(current() instanceof SpeedTestResultFragment);
	}

	@Test
	public void closingTheScreenReleasesTheService() {
		oController.pause().stop().destroy();
		oController = null;
		// Destroying the screen must unbind it, leaving no bound connections.
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().isEmpty());
	}

	@Test
	public void offWifiWarnsAndOkStartsTheTest() throws Exception {
		setNetwork(ConnectivityManager.TYPE_MOBILE);
		tapDial();
		AlertDialog oDialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(oActivity.getString(R.string.speedtest_cell_traffic_warning_title),
				shadowOf(oDialog).getTitle().toString());
		// Nothing may be reported while the warning waits for an answer.
		assertTrue(aReports.isEmpty());
		oDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(resultShown());
	}

	@Test
	public void unreachableServerShowsErrorAndStartButton() throws Exception {
		// Port 0 binds a free port, and closing it right away leaves that port with nothing
		// listening.
		ServerSocket oFree = new ServerSocket(0);
		SERVERS.sBaseUrl = "http://127.0.0.1:" + oFree.getLocalPort() + "/";
		oFree.close();
		tapDial();
		// The start button hides as soon as the test starts and must come back after the failure.
		assertEquals(View.GONE, oActivity.findViewById(R.id.btn_speedtest_start).getVisibility());
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Speed test failed: "));
		assertEquals(View.VISIBLE, oActivity.findViewById(R.id.btn_speedtest_start).getVisibility());
	}

	@Test
	public void backDuringTestStopsIt() throws Exception {
		SpeedTesterService.nDownloadBytes = 256 * 1024 * 1024; // the server's most; stopped long before the end
		tapDial();
		// Found by its thread name; null means no worker is running.
		Thread oWorker = worker();
		assertNotNull(oWorker);
		oActivity.onBackPressed();
		assertTrue(oActivity.isFinishing());
		oWorker.join(10000);
		assertFalse(oWorker.isAlive());
		idle();
		// Only progress reports may exist, with no averages after the test was stopped.
		for (Intent i : aReports) {
			String sType = i.getStringExtra("typename");
			assertTrue(sType, sType.equals("current_speed") || sType.equals("percents"));
		}
	}

	@Test
	public void needlePointsAtTheMarkerOfTheSpeed() {
		Speedometer oDial = (Speedometer) oActivity.findViewById(R.id.speedometer);
		// 10,000,000 b/s; the dial is drawn onto a 100 by 100 bitmap, and each rotate angle is
		// recorded.
		oDial.setSpeed(10_000_000L);
		final List<Float> aTurns = new ArrayList<>();
		oDial.draw(new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)) {
			@Override
			public void rotate(float fDegrees) {
				aTurns.add(fDegrees);
				super.rotate(fDegrees);
			}
		});
		// "10" is drawn at the top, half a turn from "0"
		assertTrue(aTurns.toString(), aTurns.contains(180f));
	}

	@Test
	public void verdictThresholds() {
		// bits/s of the download -> verdict; whole Mbps 1..4 are medium, 5 and more high.
		Object[][] aCases = { { 999_000L, R.string.speedtest_low_speed },
				{ 1_200_000L, R.string.speedtest_medium_speed }, { 4_900_000L, R.string.speedtest_medium_speed },
				{ 5_000_000L, R.string.speedtest_high_speed }, { 80_000_000L, R.string.speedtest_high_speed } };
		for (Object[] aCase : aCases) {
			// Each case value goes in as upload_result, with download_result fixed at 1,000,000.
			// For example, 4,900,000 expects the medium text and 5,000,000 the high one.
			Bundle oArgs = new Bundle();
			oArgs.putLong("upload_result", (Long) aCase[0]);
			oArgs.putLong("download_result", 1_000_000L);
			SpeedTestResultFragment oResult = new SpeedTestResultFragment();
			oResult.setArguments(oArgs);
			oActivity.getSupportFragmentManager().beginTransaction()
					.replace(R.id.container_speedtest, oResult).commitNow();
			// The case value is the failure message, so it names the row that broke.
			assertEquals("" + aCase[0], oActivity.getString((Integer) aCase[1]),
					text(oResult.getView(), R.id.tv_speedtest_r));
		}
	}

	private void setNetwork(int nType) {
		ConnectivityManager oManager = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(oManager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, nType, 0, true, NetworkInfo.State.CONNECTED));
	}

	private void tapDial() {
		oActivity.findViewById(R.id.speedometer).performClick();
	}

	private Fragment current() {
		return oActivity.getSupportFragmentManager().findFragmentById(R.id.container_speedtest);
	}

	private Callable<Boolean> resultShown() {
		return () -> current() instanceof SpeedTestResultFragment;
	}

	/**
	 * Gives the value of the first report of that type, or -1 when none has arrived or the report
	 * carries no value.
	 */
	private long report(String sType) {
		for (Intent i : aReports) {
			if (sType.equals(i.getStringExtra("typename"))) {
				return i.getLongExtra("value", -1);
			}
		}
		return -1;
	}

	/**
	 * Joins the number and the upper-cased unit from humanReadableByteCount's output, dropping the
	 * whitespace between them; the output must have at least two words.
	 */
	private static String format(long nBps) {
		String[] a = Speedometer.humanReadableByteCount(nBps, true).split("\\s+");
		return a[0] + a[1].toUpperCase();
	}

	private static String text(View v, int nId) {
		return ((TextView) v.findViewById(nId)).getText().toString();
	}

	/**
	 * Scans every live thread for the one named "SpeedTester"; gives null when there is none.
	 */
	private static Thread worker() {
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.getName().equals("SpeedTester")) {
				return t;
			}
		}
		return null;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Checks before the first idle, then every 10 ms for up to 20 s; the assertion fails once the
	 * deadline passes.
	 */
	private static void waitFor(Callable<Boolean> oCondition) throws Exception {
		long nEnd = System.currentTimeMillis() + 20000;
		while (!oCondition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < nEnd);
			Thread.sleep(10);
			idle();
		}
	}
}
