/*
 * Startup screen that makes sure the map file, the spots archive and the reviews archive are in
 * place before the map screen opens. onCreate starts a service, fixes the orientation and works
 * out whether everything is already prepared; if so, FakeInit shows an animated layout for five
 * seconds and then opens the map. Otherwise, once write-storage access is available, one chain of
 * steps runs: copy the map from assets, download the archives when needed, copy spots, copy
 * reviews, then open the map screen. Each copy runs on ExchangeCommander, and its callbacks move
 * back to the UI thread with runOnUiThread. The progress text is built from commCounter, a sum
 * that every copy adds to, scaled by divider.
 */
package com.ixmeno.wifi.gui;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixmeno.lib.exchange.base.ExchangeCommander;
import com.ixmeno.lib.exchange.base.nezabudka.ACTIVITIES;
import com.ixmeno.lib.exchange.common.ConnectionUnit;
import com.ixmeno.lib.exchange.common.Files;
import com.ixmeno.lib.exchange.common.Log;
import com.ixmeno.lib.exchange.common.SERVERS;
import com.ixmeno.lib.exchange.nezabudka.EventCollector;
import com.ixmeno.lib.utils.SettingsCommon;
import com.ixmeno.lib.wifi.utils.DbGeoArchiveCache;
import com.ixmeno.lib.wifi.utils.DbReviewArchiveCache;
import com.ixmeno.wifi.gui.map.MainMapActivity;
import com.ixmeno.wifi_new.R;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.concurrent.TimeUnit;

/**
 * Активити, показывающееся при открытии приложения и проверяющее наличие файла карты. В случае отсутствия -
 * копирует его с assets.
 */

public class CheckStartActivity extends Activity {


	private ProgressBar oPbMap;
	private ProgressBar oPbPnt;
	private ProgressBar oPbRvs;

	private TextView oBtnUpdateMap;
	private TextView oBtnUpdatePnt;
	private TextView oBtnUpdateRvs;


	/**
	 * Computed once in onCreate and read in onPostCreate to choose the FakeInit path.
	 */
	private boolean toSkipActivity = false;
	private boolean mapDownloaded = false;
	private boolean pointsDownloaded = false;
	private TextView tvProgress;
	private TextView oTvUpdating;
	private TextView oTvUpDetails;

	private boolean bWriteStorageGranted = false;
	/**
	 * Divisor for each progress fraction before it is added to commCounter: 200 when the chain
	 * starts with the map copy, 1 when it starts with the download. Example: one callback at
	 * nPos/nSize = 0.5 adds 0.0025 with divider 200 and 0.5 with divider 1.
	 */
	private int divider =1;
	/**
	 * Running progress total shared by every copy in the chain; no shown code resets it.
	 */
	private float commCounter;
	private FakeInit fakeInit;
	private Animation animIcon;
	private ImageView imIcon;
	private RelativeLayout mainLayout;
	private View fakeView;
	private DownloadDBTask dDbTask;
	/**
	 * Built in onCreate, shown in DownloadDBTask.onPreExecute, updated by onProgressUpdate and
	 * dismissed in onPostExecute.
	 */
	private ProgressDialog pd;
	private File checkFile;

	/*****************************************************************************************************/
	@Override
	protected void onCreate(Bundle oSavedInstanceState) {
		super.onCreate(oSavedInstanceState);
		// The service class is taken from SettingsCommon, and it starts before any file check is
		// made.
		Intent oIntent = new Intent(getApplicationContext(), SettingsCommon.cServiceClass);
		startService(oIntent);

		// Before Android M, storage permission comes with installation, so no runtime request is
		// made.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			bWriteStorageGranted = true;
		}
		if (getResources().getBoolean(R.bool.isTablet))
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE); // landscape, no 180 turn
		else
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);// portrait, no 180 turn


		EventCollector.createEventActivityOpen(ACTIVITIES.ACT_PORTAL);

		// Free version: the map must exist and the spots cache must report ready. Full version:
		// the map and both downloaded archives must exist on external storage. Example: a full
		// version with the map and spots.sql.gz but without reviews.sql.gz gives false.
		toSkipActivity =
				(isMapExists() && isDbDownloaded() && !SettingsCommon.bNoAdvPurchased)
						|| (isMapExists() && isFullDbFileExist() && isReviewsFullDbFileExist() && SettingsCommon.bNoAdvPurchased);

		setContentView(R.layout.activity_checkstart_new);

		// The dialog is only configured here; it is shown later by DownloadDBTask.
		pd = new ProgressDialog(this);
		pd.setTitle(getString(R.string.check_start_downloading_dialog_title));

		tvProgress = (TextView) findViewById(R.id.tv_checkstart_progress);
		oTvUpdating = (TextView) findViewById(R.id.tv_checkstart_udating);
		oTvUpDetails = (TextView) findViewById(R.id.tv_checkstart_udating_datails);

		imIcon = (ImageView) findViewById(R.id.img_splash_icon_bg);
		// Loaded here and started by FakeInit on the icon of the fake layout.
		animIcon = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.splash_rotate);
		// From Android M on, the copy chain starts from checkPermissions, or from
		// onRequestPermissionsResult if the dialog leads to a grant.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			checkPermissions();
		}

		// The same three-way choice is repeated in checkPermissions and in
		// onRequestPermissionsResult; a change to one copy must be made in all three.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			if (!isMapExists())
			{
				// Copying the map chains on to spots (the full version downloads them first), then
				// reviews, then the map screen.
				divider = 200;


				startCopyMap();
			}

			// Full version whose reviews archive is not yet on external storage: download both
			// archives first, then copy spots. Taken only when the map is already present; a map
			// copy starts the download when it finishes.
			else if (isMapExists() && SettingsCommon.bNoAdvPurchased && !isReviewsFullDbFileExist()) {
				divider = 1;

				dDbTask = new DownloadDBTask();
				dDbTask.execute();
			}
			// Free version with the map in place but no ready spots cache: copy spots, then reviews.
			else if (!SettingsCommon.bNoAdvPurchased && !isDbDownloaded()) {
				startCopyPoints();
			}
		}

	}

	/**
	 * Without the permission, shows an explanation whose button sends the request, and the work
	 * continues in onRequestPermissionsResult. With the permission, the start branch is chosen at
	 * once.
	 */
	private void checkPermissions() {
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.speedtest_cell_traffic_warning_title))
					.setMessage(getString(R.string.disclamer_external_storage))
					.setCancelable(true)
					.setPositiveButton(R.string.tutorial_next, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// Request code 2 must match the case handled in
							// onRequestPermissionsResult.
							ActivityCompat.requestPermissions(CheckStartActivity.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									2);
						}
					});

			AlertDialog alert = builder.create();
			alert.show(); //показываем диалоговое окно с запрсом на разрешение
		} else {
			if (!isMapExists())
			{
				divider = 200;

				startCopyMap();
			}
			else if (isMapExists() && SettingsCommon.bNoAdvPurchased && !isReviewsFullDbFileExist()) {
				divider = 1;

				dDbTask = new DownloadDBTask();
				dDbTask.execute();
			}
			else if (!SettingsCommon.bNoAdvPurchased && !isDbDownloaded()) {
				startCopyPoints();
			}

		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// Only request code 2 is handled. A denial or an empty result starts no copy.
		switch (requestCode) {
			case 2: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					bWriteStorageGranted = true;

					if (!isMapExists())
					{
						divider = 200;

						startCopyMap();
					}
					else if (isMapExists() && SettingsCommon.bNoAdvPurchased && !isReviewsFullDbFileExist()) {
						divider = 1;

						dDbTask = new DownloadDBTask();
						dDbTask.execute();
					}
					else if (!SettingsCommon.bNoAdvPurchased && !isDbDownloaded()) {
						startCopyPoints();
					}

					}
				return;
			}
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Runs after onCreate so that the fake layout set by FakeInit replaces the one inflated
		// there.
		if (toSkipActivity) {
			fakeInit = new FakeInit();
			fakeInit.execute();
		}
	}


	@Override
	protected void onSaveInstanceState(Bundle oState) {
		super.onSaveInstanceState(oState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle oState) {
		super.onRestoreInstanceState(oState);
	}

/*****************************************************************************************************/


	/**
	 * Начать копирование файла карты в приватный каталог
	 */
	private void startCopyMap()
	{
		// The argument 0 is passed to ExchangeCommander unchanged; every step of the chain uses
		// the same value.
		ExchangeCommander.execute(new Runnable() {
			@Override
			public void run()
			{
				Files.OnStatus oCallback = new com.ixmeno.lib.exchange.common.Files.OnStatus() {

					@Override
					public void onStart()
					{
						runOnUiThread(new Runnable() {
							public void run()
							{
							}
						});
					}

					@Override
					public void onProgress(long nPos, long nSize)
					{
						// The fraction lies between 0 and 1 while nPos stays within nSize.
						// Example: 50 of 200 bytes gives 0.25, which setProgress then divides by
						// divider.
						setProgress(tvProgress,1f*nPos/nSize);
					}

					@Override
					public void onFinish()
					{
						runOnUiThread(new Runnable() {
							public void run()
							{
								// The full version first downloads its archives, and the download
								// then copies spots. startCopyPoints hands its work to
								// ExchangeCommander again.
								if (SettingsCommon.bNoAdvPurchased && !isReviewsFullDbFileExist()) {
									// Step 2 of the chain begins here. Here the download task
									// takes over, and its onPostExecute calls startCopyPoints.
									divider = 1;

									dDbTask = new DownloadDBTask();
									dDbTask.execute();
								}
								else
									startCopyPoints();
							}
						});
					}

					@Override
					public void onError(final String sReason)
					{
						runOnUiThread(new Runnable() {
							public void run()
							{
								Toast.makeText(getApplicationContext(), "ERROR:" + sReason, Toast.LENGTH_LONG).show();
							}
						});
					}
				};

				// The source is the asset "maps/" plus the file-name part of sMapFileName. The
				// target is sMapFileName itself, which is the path isMapExists checks.
				Files.copyFileFromAssets(
						getApplicationContext(),
						"maps/" + Files.extractFileName(SettingsCommon.sMapFileName),
						SettingsCommon.sMapFileName,
						oCallback);
			}
		}, 0);
	}



	/**
	 * Начать копирование файла БД в приватный каталог
	 */
	private void startCopyPoints()
	{
		// Step 3 of the chain: rebuilds the spots archive, then hands over to startCopyReviews.
		ExchangeCommander.execute(new Runnable() {
			@Override
			public void run()
			{
				Files.OnStatus oCallback = new com.ixmeno.lib.exchange.common.Files.OnStatus() {

					@Override
					public void onStart()
					{
						runOnUiThread(new Runnable() {
							public void run()
							{
							}
						});
					}

					@Override
					public void onProgress(long nPos, long nSize)
					{
						setProgress(tvProgress,1f*nPos/nSize);
					}

					@Override
					public void onFinish()
					{
						runOnUiThread(new Runnable() {
							public void run()
							{
								tvProgress.setText("100%");
								startCopyReviews();
							}
						});
					}

					@Override
					public void onError(final String sReason)
					{
						runOnUiThread(new Runnable() {
							public void run()
							{
								Toast.makeText(getApplicationContext(), "ERROR:" + sReason, Toast.LENGTH_LONG).show();
								// A failed spots copy still moves on to reviews, so the chain
								// reaches the map screen.
								startCopyReviews();
							}
						});
					}
				};

				// 1. Close all possible connections to archives
				DbGeoArchiveCache.getInstance().close();

				// 2. Update spots archive file
				if(!SettingsCommon.bNoAdvPurchased) {  // free version

					// The free version's spots come from a bundled asset named after the map file
					// with a fixed suffix.
					Files.copyFileFromAssets(
							getApplicationContext(),
							"maps/" + Files.extractFileName(SettingsCommon.sMapFileName) + "_free_map.sql",
							DbGeoArchiveCache.getPath(getApplicationContext()),
							oCallback);
				} else {  // full version

					try {
						// The full version unpacks spots.sql.gz, which DownloadDBTask stores in
						// the external databases directory.
						Files.extractDBFile(
								Files.getExternalPath(getApplicationContext()) + "/databases/" + "spots.sql.gz",
								DbGeoArchiveCache.getPath(getApplicationContext()),
								oCallback);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// Reopened on this worker thread after the copy or extraction call returns,
				// balancing the close above.
				DbGeoArchiveCache.getInstance().open();
				Log.d("marten try to open db");
			}
		}, 0);
	}

	/**
	 * Начать копирование файла отзывов в приватный каталог
	 */
	private void startCopyReviews()
	{
		// Last step of the chain: rebuilds the reviews archive, and both onFinish and onError open
		// the map screen.
		ExchangeCommander.execute(new Runnable() {
			@Override
			public void run()
			{
				Files.OnStatus oCallback = new com.ixmeno.lib.exchange.common.Files.OnStatus() {

					@Override
					public void onStart()
					{
						runOnUiThread(new Runnable() {
							public void run()
							{
								// The reviews copy reports no progress, so the text jumps straight
								// to 100% when it starts.
								tvProgress.setText("100%");
							}
						});
					}

					@Override
					public void onProgress(long nPos, long nSize)
					{
					}

					@Override
					public void onFinish()
					{
						runOnUiThread(new Runnable() {
							public void run()
							{
								StartMapActivity();
							}
						});

					}

					@Override
					public void onError(final String sReason)
					{
						runOnUiThread(new Runnable() {
							public void run()
							{
								Toast.makeText(getApplicationContext(), "ERROR:" + sReason, Toast.LENGTH_LONG).show();

								StartMapActivity();
							}
						});
					}
				};

				// 1. Close all possible connections to archives
				DbReviewArchiveCache.getInstance(getApplicationContext()).close();

				// 2. Update reviews archive file
				if(!SettingsCommon.bNoAdvPurchased) {  // free version

					Files.copyFileFromAssets(
							getApplicationContext(),
							"maps/" + Files.extractFileName(SettingsCommon.sMapFileName) + "_free_reviews.sql",
							DbReviewArchiveCache.getPath(getApplicationContext()),
							oCallback);
				} else {  // full version

					try {
						Files.extractDBFile(
								Files.getExternalPath(getApplicationContext()) + "/databases/" + "reviews.sql.gz",
								DbReviewArchiveCache.getPath(getApplicationContext()),
								oCallback);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// Reopened after the copy or extraction call returns, balancing the close above.
				DbReviewArchiveCache.getInstance(getApplicationContext()).open();
			}
		}, 0);
	}

	/**
	 * проверка наличия файла карты
	 * */
	private boolean isMapExists()
	{
		// Checks the exact path that startCopyMap writes to.
		File oFile = new File(SettingsCommon.sMapFileName);
		return oFile.exists();
	}

	/**
	 * проверка готовности базы точек
	 * */
	private boolean isDbDownloaded()
	{
		return DbGeoArchiveCache.getInstance().isReady();
	}

	/**
	 * запускает главный экран
	 * */

	private void StartMapActivity()
	{
		// If the starting intent has the boolean extra "child" set to true, no new map screen is
		// opened and finishing simply returns to the caller.
		if (getIntent() == null || !getIntent().getBooleanExtra("child", false))
		{
			//Starting the main map activity
			startActivity(new Intent(getApplicationContext(),MainMapActivity.class));
		}
		overridePendingTransition(R.anim.slide_to_review_in, R.anim.slide_to_review_out);
		// Finishing removes this screen from the back stack, so Back from the map does not return
		// here.
		finish();
	}


	/***************************************************************/


	private void setProgress(final TextView oTv, final float nPos)
	{
		// Called from copy callbacks on worker threads, so the shared counter and the view are
		// touched only on the UI thread. Values below 83 are shown as they are; anything higher
		// shows a fixed 85%. Example: 82.9 shows "82%" and 83.0 shows "85%".
		runOnUiThread(new Runnable() {
			public void run() {
				commCounter += nPos/divider;


				if ((int)commCounter < 83)
					tvProgress.setText((int)commCounter + "%");
				else
					tvProgress.setText("85%");
			}
		});
	}


	/**
	 * Downloads the full-version archives while the dialog is shown, then starts the spots copy.
	 */
	class DownloadDBTask extends AsyncTask<Void,String,Void>{

		@Override
		protected void onPreExecute() {
			super.onPreExecute();


			pd.show();

		}

		@Override
		protected Void doInBackground(Void... params) {

			try {
				// downloading spots database
				publishProgress(getString(R.string.check_start_downloading_dialog_message));
				// The URL is the server base, then the city code, then the file name. The file is
				// saved to the external databases directory, where isFullDbFileExist looks for it.
				if (ConnectionUnit.getFileGet(
						new URI(SERVERS.SRV_WIFI_CITY_DB.get() + SettingsCommon.sCityCode + "spots.sql.gz"),
						Files.getExternalPath(getApplicationContext()) + "/databases/", "spots.sql.gz")) {
					String mes = "Скачиваем базу отзывов";
					publishProgress(mes);
					// Reviews are fetched only after the spots download reports success.
					downloadReviews();
				} else {
					String mes = getString(R.string.check_start_downloading_dialog_error);
					publishProgress(mes);
					// Keeps the error message on screen for five seconds before onPostExecute
					// dismisses the dialog.
					TimeUnit.SECONDS.sleep(5);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
return  null;
		}

		@Override
		protected void onProgressUpdate(String... values) {
			super.onProgressUpdate(values);
			pd.setMessage(values[0]);
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			super.onPostExecute(aVoid);
			pd.dismiss();
			// Runs whether or not the download succeeded, so the chain always moves on to the
			// spots copy.
			startCopyPoints();
		}
	}

	/**
	 * Both archive checks store their File in the shared checkFile field, so each call replaces
	 * the other's value.
	 */
	private boolean isFullDbFileExist() {
		checkFile = new File(Files.getExternalPath(getApplicationContext()) + "/databases/");
		checkFile = new File(checkFile, "spots.sql.gz");
		return checkFile.exists();
	}

	private boolean isReviewsFullDbFileExist() {
		checkFile = new File(Files.getExternalPath(getApplicationContext()) + "/databases/");
		checkFile = new File(checkFile, "reviews.sql.gz");
		return checkFile.exists();
	}


	/**
	 * Uses the same URL pattern and target directory as the spots download.
	 */
	private void downloadReviews() {
		try {
			ConnectionUnit.getFileGet(
					new URI(SERVERS.SRV_WIFI_CITY_DB.get() + SettingsCommon.sCityCode + "reviews.sql.gz"),
					Files.getExternalPath(getApplicationContext()) + "/databases/", "reviews.sql.gz");
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
	}



	/**
	 * Path for a device that is already prepared: the fake splash layout animates for five
	 * seconds, then the map screen opens.
	 */
	class FakeInit extends AsyncTask<Void,Void,Void> {

		@Override
		protected void onPreExecute() {
			// Replacing the content view hides the progress layout from onCreate; the views found
			// there stay in their fields but are no longer shown.
			setContentView(R.layout.activity_fake_checkstart_new);
			final ImageView fakeImIcon = (ImageView) findViewById(R.id.img_fake_splash_icon_bg);
			super.onPreExecute();
			fakeImIcon.startAnimation(animIcon);
		}

		@Override
		protected Void doInBackground(Void... params)
		{
			try {
				TimeUnit.SECONDS.sleep(5);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);


		}

		@Override
		protected void onPostExecute(Void aVoid) {
			super.onPostExecute(aVoid);
			StartMapActivity();
		}
	}
}
