/*
 * Runs the speed-test screen. A tap on the speedometer asks the bound SpeedTesterService to
 * prepare, and the test starts on Wi-Fi or after the user accepts a cellular-traffic warning. The
 * service reports back through local broadcasts whose "typename" extra picks a handler, and the
 * handlers move the dial, progress bar and labels from the download phase to the upload phase.
 * When the upload average arrives, the fragment replaces itself with SpeedTestResultFragment,
 * which carries both averages. Screen state is written to the arguments bundle on pause and read
 * back on resume; the receiver is registered in onCreate, the service is bound in onResume, and
 * both are released in onDestroy.
 */
package com.ixmeno.lib.wifi.speedtest;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixmeno.lib.gui.common.GrandGoogleAnalyticsFragment;
import com.ixmeno.lib.wifi.items.Network;
import com.ixmeno.lib.wifi.items.NetworkCache;
import com.ixmeno.wifi.gui.SpeedTestActivity;
import com.ixmeno.wifi_new.R;

import java.util.ArrayList;

public class SpeedTestFragment extends GrandGoogleAnalyticsFragment implements View.OnClickListener, ServiceConnection {

	/**
	 * Keys into the arguments bundle, which holds screen state from onPause to onResume; SAVED
	 * marks that the other keys hold values.
	 */
	private static final String SAVED = "saved";

	private static final String IS_DOWNLOAD_COMPLETE = "b_download_complete";

	private static final String CURRENT_SPEED = "current_speed";

	private static final String CURRENT_STATUS_UNDER = "pb_progress";

	private static final String IS_WORKING = "b_isworking";

	/**
	 * True from the start of a test until its upload result or a failure arrives; while true,
	 * onClick and test start nothing.
	 */
	boolean isWorking = false;
	
	/**
	 * False only during the download phase; when a running test is restored, it picks the download
	 * or the upload colour.
	 */
	boolean isDownloadComplete = true;
	
	public boolean TEST_COMPLETED = false;
	
	boolean testFailed = false;

	/**
	 * Null until onServiceConnected and again after onServiceDisconnected; onClick checks it
	 * before calling prepare or test.
	 */
	private SpeedTesterService oSpeedTesterService;

	private ImageView oButtonStart;

	private LinearLayout oInformationLayout;

	private FrameLayout fl_btn_start;
	
	private ProgressBar oProgressBarDownload;

	private Speedometer oSpeedometer;

	private TextView oCurrentSpeed;

	private RelativeLayout oSpeedTestContainer;

	
	/**
	 * Static, so every instance shares them: -1 until an average arrives, then the last download
	 * and upload averages as the service sent them.
	 */
	private static long mSpeedDown = -1;

	private static long mSpeedUp = -1;

	
	//constructor
		public SpeedTestFragment()
		{
			// Retained across configuration changes; the empty bundle set here is where onPause
			// keeps state for onResume.
			setRetainInstance(true);
			setArguments(new Bundle());
		}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only broadcasts with this action reach oMessageReceiver. It stays registered until
		// onDestroy, so a report that comes while the screen is paused waits for onResume.
		LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).registerReceiver(oMessageReceiver,
				new IntentFilter(SpeedTesterService.ACTION_SPEED));
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		
	}
	private TextView tvStatus;
	private View v;
	private RelativeLayout oResultLayout;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// Views are looked up once here, and every handler below works through these fields, so no
		// handler may run before this method.
		v = inflater.inflate(R.layout.fragment_speedtest_new, container,
				false);
		
		oSpeedometer = ((Speedometer)v.findViewById(R.id.speedometer));
		oSpeedometer.setOnClickListener(this);
		
		tvStatus = ((TextView)(v.findViewById(R.id.tv_speedtest_status)));
		
		oCurrentSpeed = ((TextView)(v.findViewById(R.id.tv_current_speed_digit)));
		
		
		oProgressBarDownload = ((ProgressBar) v
				.findViewById(R.id.pb_speedtest_download));

		// The bar is tinted with the download colour from the start; onDownloadCompleted switches
		// it to the upload colour.
		oProgressBarDownload.getProgressDrawable().setColorFilter(
				getResources().getColor(R.color.speedtest_download),
				PorterDuff.Mode.SRC_IN);

		oInformationLayout = ((LinearLayout)v.findViewById(R.id.ll_speedtest_legend));
		
		 oSpeedTestContainer = (RelativeLayout) v.findViewById(R.id.rl_speedtest_container);
		 
		 oResultLayout = (RelativeLayout) inflater.inflate(R.layout.fragment_speedtest_result, null);
		 
		fl_btn_start = (FrameLayout) v.findViewById(R.id.btn_speedtest_start);
		
		
		
		return v;
	}

	/**
	 * Adds CENTER_IN_PARENT to the container when b is true and clears it (rule value 0) when
	 * false; does nothing while the container is null.
	 */
	private void setSpeedtestCenterInparent(Boolean b) {
		
		if(oSpeedTestContainer != null) if (b) {
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) oSpeedTestContainer
			.getLayoutParams();
			layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			oSpeedTestContainer.setLayoutParams(layoutParams);
		} else {
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) oSpeedTestContainer
			.getLayoutParams();
			layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, 0);
			oSpeedTestContainer.setLayoutParams(layoutParams);
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();
		
		Log.d("marten", "marten speedtest onPause");
		
		// From here until the next resume, broadcasts from the service wait in aMissedReports.
        // Written on every pause. showResult clears SAVED so a fragment that has shown its result
        // is not restored as running.
        getArguments().putBoolean(SAVED, true);
        getArguments().putBoolean(IS_WORKING,
                isWorking);
        getArguments().putCharSequence(CURRENT_STATUS_UNDER,
                tvStatus.getText());
        getArguments().putCharSequence(CURRENT_SPEED,
                oCurrentSpeed.getText());
        getArguments().putBoolean(IS_DOWNLOAD_COMPLETE,
                isDownloadComplete);
	}
	
	@Override
    public void onResume()
    {
        super.onResume();
        
        Log.d("service", "onserviceconnected service on resume");
        		Intent intent = new Intent(getActivity(),
    				SpeedTesterService.class);
    Context applicationContext = getActivity().getApplicationContext();
	// BIND_AUTO_CREATE starts the service if needed; oSpeedTesterService is set later in
	// onServiceConnected, not by this call.
	applicationContext.bindService(intent, this,Context.BIND_AUTO_CREATE);
        Bundle mySaveInstanceState = getArguments();
        if (mySaveInstanceState != null
                && mySaveInstanceState
                        .getBoolean(SAVED)) {
            isWorking = mySaveInstanceState
                    .getBoolean(IS_WORKING);
            Log.d("marten", "marten isWorking = " + isWorking);

            isDownloadComplete = mySaveInstanceState
                    .getBoolean(IS_DOWNLOAD_COMPLETE);
            // A running test is restored to the screen it had when paused. The service kept from
            // before the pause goes to the activity here; a new binding hands it on again.
            if (isWorking) {
            	if (getActivity() instanceof SpeedTestActivity) {
                    ((SpeedTestActivity) getActivity())
                            .setService(oSpeedTesterService);
                    Log.d("service", "on resume service is: "
                            + oSpeedTesterService);
                }
                fl_btn_start.setVisibility(View.GONE);
                oProgressBarDownload.setVisibility(View.VISIBLE);
                tvStatus.setText(mySaveInstanceState
                        .getCharSequence(CURRENT_STATUS_UNDER));
                oCurrentSpeed.setVisibility(View.VISIBLE);
                oCurrentSpeed.setText(mySaveInstanceState
                        .getCharSequence(CURRENT_SPEED));
                oCurrentSpeed
                        .setTextColor(isDownloadComplete ? getResources()
                                .getColor(
                                        R.color.speedtest_upload)
                                : getResources().getColor(
                                        R.color.speedtest_download));
                oProgressBarDownload.getProgressDrawable()
                        .setColorFilter(
                                isDownloadComplete ? getResources()
                                        .getColor(R.color.speedtest_upload)
                                        : getResources().getColor(
                                                R.color.speedtest_download),
                                PorterDuff.Mode.SRC_IN);
                oSpeedometer.scaleFakeButton(true);
            } else {
                oSpeedometer.scaleFakeButton(false);
            }                                                                      						
        }
        // Reports that came during the pause are handled now, on top of the restored state.
        ArrayList<Intent> aMissed = new ArrayList<Intent>(aMissedReports);
        // The list is copied and cleared first, so a report that onReceive queues again during the
        // replay stays for the next resume and does not change the list being walked.
        aMissedReports.clear();
        for (Intent oMissed : aMissed)
            oMessageReceiver.onReceive(getActivity(), oMissed);
    }

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The binding of onResume lasts through pauses, so a running test goes on; it ends with
		// the screen, like the receiver registered in onCreate.
		Context applicationContext = getActivity().getApplicationContext();
		applicationContext.unbindService(this);
		LocalBroadcastManager.getInstance(applicationContext).unregisterReceiver(oMessageReceiver);
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		this.oSpeedTesterService = null;

	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		// The binder is cast to SpeedTesterBinder, so only that service's binder fits here. The
		// service is kept for onClick and test, and it is also passed to the host when the host is
		// a SpeedTestActivity.
		SpeedTesterService.SpeedTesterBinder oBinder = (SpeedTesterService.SpeedTesterBinder) service;
		oSpeedTesterService = oBinder.getService();
		Log.d("servicesss", "onserviceconnected" + oSpeedTesterService);

		if (getActivity() instanceof SpeedTestActivity) {
            ((SpeedTestActivity) getActivity())
                    .setService(oSpeedTesterService);
            Log.d("service", "on resume service is: "
                    + oSpeedTesterService);
        }
	}

	/**
	 * Reports that arrive while the screen is paused; onResume hands them on, so a test that ends
	 * during the pause still shows its result.
	 */
	private final ArrayList<Intent> aMissedReports = new ArrayList<Intent>();

	private BroadcastReceiver oMessageReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Queued intents are replayed by onResume through this same method, which then handles
			// them as usual.
			if (!isResumed()) {
				aMissedReports.add(intent);
				return;
			}
			// The "typename" extra chooses the handler. The "value" extra is read as a long for
			// speeds and ping, with 0 when it is absent, and as a string for server, error,
			// percent and provider. Any other type is ignored.
			if (intent.getExtras() != null) {
					if (intent.getStringExtra("typename").equals(
							SpeedTesterService.TYPE_AVERAGE_DOWNLOAD)) {
						onDownloadCompleted(intent.getLongExtra("value", 0));
					} else if (intent.getStringExtra("typename").equals(
							SpeedTesterService.TYPE_CURRENT_SPEED)) {
						onCurrentSpeed(intent.getLongExtra("value", 0));
					} else if (intent.getStringExtra("typename").equals(
							"best_server")) {
						onFastestServerFound(intent.getStringExtra("value"));
					} else if (intent.getStringExtra("typename").equals(
							SpeedTesterService.TYPE_ERROR)) {
						onFailed(intent.getStringExtra("value"));
					} else if (intent.getStringExtra("typename").equals(
							SpeedTesterService.TYPE_AVERAGE_UPLOAD)) {
						onUploadCompleted(intent.getLongExtra("value", 0));
					} else if (intent.getStringExtra("typename").equals(
							"ping")) {
						onPing(intent.getLongExtra("value", 0));
					} else if (intent.getStringExtra("typename").equals(
							SpeedTesterService.TYPE_PERCENTS)) {
						onPercent(intent.getStringExtra("value"));
					} else if (intent.getStringExtra("typename").equals(
							"provider")) {
						onProvider(intent.getStringExtra("value"));
					}
				
			}
		}
	};

	public void onDownloadCompleted(long averageDownloadSpeed) {
		isDownloadComplete = true;
		// The download phase ends: the bar is emptied and recoloured for upload and the status
		// text changes. The average is kept in mSpeedDown for showResult and setSpeedToNetwork.
		oProgressBarDownload.setProgress(0);
		oProgressBarDownload.getProgressDrawable().setColorFilter(
				getResources().getColor(R.color.speedtest_upload),
				PorterDuff.Mode.SRC_IN);
		tvStatus.setText(R.string.speedtest_uploading);
		oCurrentSpeed
				.setTextColor(getResources().getColor(R.color.speedtest_upload));
		mSpeedDown = averageDownloadSpeed;

	}

	/**
	 * Ends the run: the dial goes to zero and is released, and isWorking is cleared so a new test
	 * may start. The result screen then takes over with both averages.
	 */
	public void onUploadCompleted(long averageUploadSpeed) {
		isDownloadComplete = true;
		oSpeedometer.setSpeed(0);
		isWorking = false;
		oSpeedometer.setPushed(false);
		mSpeedUp = averageUploadSpeed;
		oInformationLayout.setVisibility(android.widget.LinearLayout.INVISIBLE);
		oProgressBarDownload
				.setVisibility(android.widget.ProgressBar.INVISIBLE);
		oCurrentSpeed
				.setVisibility(android.widget.TextView.INVISIBLE);
		showResult(averageUploadSpeed, mSpeedDown);
	

	}

	/**
	 * Replaces this fragment in container_speedtest with a SpeedTestResultFragment. The upload
	 * average goes under "download_result" and the download average under "upload_result"; the
	 * result fragment reads these keys the same crosswise way, so each value reaches its matching
	 * label.
	 */
	private synchronized void showResult(long averageUploadSpeed, long downloadResult) {
		getArguments().putBoolean(SAVED, false);
		Log.d("marten", "marten showing result");
			
		SpeedTestResultFragment oSpeedTestResultFragment = new SpeedTestResultFragment();
		
		Bundle oArgs = new Bundle();
		oArgs.putLong("download_result", averageUploadSpeed);
		oArgs.putLong("upload_result", downloadResult);
		oSpeedTestResultFragment.setArguments(oArgs);
		getActivity().getSupportFragmentManager() 
				.beginTransaction()
				.setCustomAnimations(R.anim.slide_to_review_in,
						R.anim.slide_to_review_out)
				.replace(R.id.container_speedtest, oSpeedTestResultFragment)
				.commit();
		
	}

	public void onCurrentSpeed(long speed) {
		// The formatted text is split on whitespace into number and unit, so it must give at least
		// two tokens; the label shows the number followed directly by the upper-cased unit.
		String[] splited = Speedometer.humanReadableByteCount(speed,
				true).split("\\s+");
		oCurrentSpeed.setText(splited[0]
				+ splited[1].toUpperCase());
		oSpeedometer.setSpeed(speed);

	}

	public void onFailed(String cause) {
		// Shows the cause, then returns the screen to its idle state with the start button
		// visible, so a new tap can start another test.
		Toast.makeText(getActivity(), cause, Toast.LENGTH_SHORT).show();
		Log.d("marten", "marten speedtest on Failed");
		isWorking = false;
		oSpeedometer.setPushed(false);
		oInformationLayout.setVisibility(android.widget.LinearLayout.INVISIBLE);
		oProgressBarDownload.setVisibility(android.widget.ProgressBar.GONE);
		oCurrentSpeed
				.setVisibility(android.widget.TextView.INVISIBLE);
		fl_btn_start.setVisibility(View.VISIBLE);

	}

	public void onFastestServerFound(String server) {
	}

	private void onPing(long pingValue) {

	}

	private void onPercent(String progress) {
		// A value that does not parse as an integer is only logged, and the bar keeps its last
		// progress.
		try {
			oProgressBarDownload.setProgress(Integer.parseInt((progress)));
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
	}

	private void onProvider(String ispName) {
	}

	/**
	 * Does nothing while a test runs. Otherwise it sets the download-phase views and asks the
	 * service to test, which needs oSpeedTesterService to be non-null. isWorking becomes true only
	 * after that call returns.
	 */
	private void test() {
		if (!isWorking) {
			isDownloadComplete = false;
			fl_btn_start.setVisibility(View.GONE);
			oInformationLayout.setVisibility(android.widget.LinearLayout.VISIBLE);
			oProgressBarDownload
					.setVisibility(android.widget.ProgressBar.VISIBLE);
			tvStatus.setText(R.string.speedtest_downloading);
			oCurrentSpeed
					.setVisibility(android.widget.TextView.VISIBLE);
			oCurrentSpeed
					.setTextColor(getResources().getColor(R.color.speedtest_download));
			oSpeedometer.setSpeed(0.0f);
			
			oSpeedometer.scaleFakeButton(isWorking);
			oSpeedTesterService.test();
			isWorking = true;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.speedometer:
			// The result of prepare decides the path: true starts the test at once; false shows a
			// cellular-traffic warning, and only OK then starts the test. The dial is marked
			// pushed before either path.
			if (!isWorking && oSpeedTesterService != null) {
				oSpeedometer.setPushed(true);
				boolean isConnectedToWifi = oSpeedTesterService.prepare();
				if (isConnectedToWifi) {
					test();
				} else {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							getActivity());
					builder.setTitle(R.string.speedtest_cell_traffic_warning_title)
							.setMessage(R.string.speedtest_cell_traffic_warning_text)
							.setCancelable(true)
							.setOnCancelListener(new DialogInterface.OnCancelListener() {

								@Override
								public void onCancel(DialogInterface dialog) {
									// Declined or cancelled: no test runs, so the dial is released.
									oSpeedometer.setPushed(false);
								}
							})
							.setPositiveButton(android.R.string.ok,
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog, int id) {
											test();
										}
									})
							.setNegativeButton(android.R.string.no,
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog, int id) {
											// cancel() runs the OnCancelListener above, so No ends
											// the same way as Back.
											dialog.cancel();
										}
									});
					AlertDialog alert = builder.create();
					alert.show();
				}

			}
			break;

		default:
			break;
		}

	}

	/**
	 * Works only while Wi-Fi is connected and the connection gives a non-empty key with a cached
	 * Network. That entry is marked for update and gets the static averages, which are still -1
	 * for any value not yet measured.
	 */
	private void setSpeedToNetwork() {
		Context context = getActivity();
		ConnectivityManager connManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

		if (mWifi.isConnected()) {
			WifiManager m_wm = (WifiManager) context
					.getSystemService(Context.WIFI_SERVICE);
			WifiInfo m_wi = m_wm.getConnectionInfo();
			String key = Network.getKeyFromConnection(m_wi);

			if (key != null && key.length() > 0) {
				com.ixmeno.lib.exchange.common.Log.d(" key !!! : " + key);
				NetworkCache networksList = NetworkCache.getInstance(context);

				Network it = networksList.getNetwork(key);
				if (it != null) {
					it.setUpdate(true);
					it.setSpeed(mSpeedDown, mSpeedUp);
				}
			}
		}

	}

}
