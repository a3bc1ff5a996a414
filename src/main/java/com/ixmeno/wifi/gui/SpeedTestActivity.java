/*
 * A screen that hosts SpeedTestFragment under a toolbar with an Up button. A component running the
 * test can register its SpeedTesterService through setService, and pressing Back asks that service
 * to stop before the screen closes.
 */
package com.ixmeno.wifi.gui;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;

import com.ixmeno.ads.lib.IxmenoIntAd;
import com.ixmeno.lib.exchange.common.Log;
import com.ixmeno.lib.gui.common.GrandActivityActionBar;
import com.ixmeno.lib.wifi.speedtest.SpeedTestFragment;
import com.ixmeno.lib.wifi.speedtest.SpeedTesterService;
import com.ixmeno.wifi_new.R;

public class SpeedTestActivity extends GrandActivityActionBar {

	private Toolbar oToolbar;

	private IxmenoIntAd oIxmenoAds;

	private SpeedTesterService oSpeedTesterService;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.i("Creating activity");

		// This is assigned before super.onCreate, so it already holds true while the base class's
		// onCreate runs.
		bHasParentActivity = true;
		super.onCreate(savedInstanceState);

		setTitleName(getString(R.string.speedtest_header));

		setContentView(R.layout.activity_speedtest);
		oToolbar = (Toolbar) findViewById(R.id.tool_bar);
		setSupportActionBar(oToolbar);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);

		// After recreation the fragment manager restores the fragment on its own, so the fragment
		// is added only on first creation to avoid a duplicate.
		if (savedInstanceState == null)
		{
			getSupportFragmentManager().beginTransaction()
			.add(R.id.container_speedtest, new SpeedTestFragment())
			.commit();
		}
	}

	@Override
	public void onBackPressed() {
		if (oSpeedTesterService != null)
		{
			oSpeedTesterService.stopWorkPlease();
			// The field is cleared so that the service is asked to stop only once.
			oSpeedTesterService = null;
		}
		super.onBackPressed();
	}
	
	public void setService(SpeedTesterService oSpeedTesterService) {
        this.oSpeedTesterService = oSpeedTesterService;
    }
}
