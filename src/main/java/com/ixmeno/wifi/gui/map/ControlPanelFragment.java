/*
 * A panel with a Wi-Fi switch and two buttons: one opens SpeedTestActivity and the other opens
 * NetworksActivity. The switch starts from the state reported by the fragment's own
 * SwitchWifiManager. Once the view is built, the fragment listens to the switch and passes each
 * change to that same manager.
 */
package com.ixmeno.wifi.gui.map;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.ixmeno.lib.gui.common.GrandGoogleAnalyticsFragment;
import com.ixmeno.wifi.gui.NetworksActivity;
import com.ixmeno.wifi.gui.SpeedTestActivity;
import com.ixmeno.wifi.gui.map.utils.SwitchWifiManager;
import com.ixmeno.wifi_new.R;

public class ControlPanelFragment extends GrandGoogleAnalyticsFragment implements CompoundButton.OnCheckedChangeListener {

	/**
	 * A single manager per fragment both reads the initial Wi-Fi state and toggles it.
	 */
	private SwitchWifiManager oSwitchWifiManager = new SwitchWifiManager();
	private Switch oSwitchWiFi;
	private Button oButtonSpeedometer;
	private Button oButtonWiFiManager;

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// No parent is passed, so the inflated view is returned on its own and not attached to
		// anything.
		View oRootView = inflater.inflate(R.layout.fragment_ctrl_panel_map, null);
		oButtonSpeedometer = (Button)oRootView.findViewById(R.id.btn_speedometer);
		oButtonWiFiManager = (Button)oRootView.findViewById(R.id.btn_wifi_manager);
		oSwitchWiFi = (Switch)oRootView.findViewById(R.id.swch_wifi);
		// The initial state is set before the listener is attached, so this setChecked does not
		// trigger toggleWifiState.
		oSwitchWiFi.setChecked(oSwitchWifiManager.isWifiOn(getActivity()));

		oButtonSpeedometer.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), SpeedTestActivity.class);
                startActivity(intent);
			}
		});

		oButtonWiFiManager.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), NetworksActivity.class);
	    		startActivity(intent);
			}
		});

		if (oSwitchWiFi != null)
		{
			// From here on, every change to the switch calls toggleWifiState, including a change
			// made by code.
			oSwitchWiFi.setOnCheckedChangeListener(this);
		}
		return oRootView;
	}


	/**
	 * isChecked is not passed on. oSwitchWifiManager.toggleWifiState receives only the activity.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		oSwitchWifiManager.toggleWifiState(getActivity());
	}

}
