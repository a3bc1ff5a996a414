/*
 * Shows the outcome of a speed test. The two averages passed in the arguments are each formatted
 * as a number plus an upper-cased unit, and the download one also picks a verdict text and
 * picture. A repeat button swaps a fresh SpeedTestFragment into the same container, so a new test
 * starts from its idle state.
 */
package com.ixmeno.lib.wifi.speedtest;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixmeno.lib.exchange.common.Log;
import com.ixmeno.lib.gui.common.GrandGoogleAnalyticsFragment;
import com.ixmeno.wifi_new.R;

public class SpeedTestResultFragment extends GrandGoogleAnalyticsFragment {

	private ImageView imgResult;
	
	private TextView uploadResult;

	private TextView downloadResult;

	private SharedPreferences sPref;

	private TextView uperResultText;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_speedtest_result, container,
				false);
		// The arguments come from SpeedTestFragment.showResult, and here the value under
		// "upload_result" is handled as the download speed.
		long downloadRes = getArguments().getLong("upload_result");
		String[] upldSplited = Speedometer.humanReadableByteCount(
				getArguments().getLong("download_result"),
				true).split("\\s+");
		String[] dwnlSplited = Speedometer.humanReadableByteCount(
				downloadRes,
				true).split("\\s+");
		
		uperResultText = ((TextView)v.findViewById(R.id.tv_speedtest_r));
		imgResult = ((ImageView) v.findViewById(R.id.img_speedtest_res));
		checkSpeedResult(downloadRes, dwnlSplited[1]);
	
				
		downloadResult = (TextView)v.findViewById(R.id.tv_speedtest_download_result);
		downloadResult.setText(dwnlSplited[0] + dwnlSplited[1].toUpperCase());
		downloadResult.setTextColor(getResources().getColor(R.color.speedtest_download));
		
		uploadResult = (TextView)  (v.findViewById(R.id.tv_speedtest_upload_result));
		uploadResult.setText(upldSplited[0] + upldSplited[1].toUpperCase());
		uploadResult.setTextColor(getResources().getColor(R.color.speedtest_upload));
		
		
		Button repeatButton = (Button) v.findViewById(R.id.btn_speedtest_repeat);
		repeatButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				getActivity() .getSupportFragmentManager().beginTransaction()
						.setCustomAnimations(R.anim.slide_to_review_in, R.anim.slide_to_review_out)
						.replace(R.id.container_speedtest, new SpeedTestFragment())
						.commit();				
			}
		});
		return v;
	}
	
	/**
	 * Only an "Mbps" unit can give the rocket (whole part above 4) or the car (1 to 4); any other
	 * unit gives the bike. For example, 2,500,000 reduces to 2, so with "Mbps" the car is shown.
	 */
	private void checkSpeedResult(long download, String metric) {
		long result = humanReadableByteCount(download,
				true);
		Log.d("marten speed " + result + metric);
    	if (metric.equals("Mbps")) {
    		if(result > 4) {
    			uperResultText.setText(R.string.speedtest_high_speed);
    			Bitmap bMap = BitmapFactory.decodeResource(getResources(), R.drawable.speedtest_rocket); 
            	imgResult.setImageBitmap(bMap);
    		} 
    		
    		if(result >= 1 && result <= 4) {
    			uperResultText.setText(getResources().getText(R.string.speedtest_medium_speed));
    			Bitmap bMap = BitmapFactory.decodeResource(getResources(), R.drawable.speedtest_car); 
            	imgResult.setImageBitmap(bMap);        		
    		}
    	} else {
    		uperResultText.setText(getResources().getText(R.string.speedtest_low_speed));
    		Bitmap bMap = BitmapFactory.decodeResource(getResources(), R.drawable.speedtest_bike); 
        	imgResult.setImageBitmap(bMap);
    	}
	}
	
	/**
	 * Divides by unit raised to floor(log(value) / log(unit)) and truncates. For example,
	 * 2,500,000 with si gives exponent 2, and 2,500,000 / 1,000,000 = 2.5 is returned as 2. Values
	 * below the unit, zero and negatives included, come back unchanged.
	 */
	public static long humanReadableByteCount(long bytes, boolean si) {
		int unit = si ? 1000 : 1024;
		if (bytes >= unit) {
			int exp = (int) (Math.log(bytes) / Math.log(unit));
			bytes = (long) (bytes / Math.pow(unit, exp));
		}
		return bytes;
	}

}
