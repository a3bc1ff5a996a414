/*
 * A dialog that asks for the password of the network passed in as "ssid". The agree checkbox
 * enables or greys out the connect-and-share button, and it starts ticked when the "nData1"
 * argument is 1. Connect passes the ssid, the typed password and a private flag to
 * NetworksActivity.setPassword and closes the dialog, but only when the password field is not
 * empty. Connect-and-share only closes the dialog.
 */
package com.ixmeno.wifi.gui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import com.ixmeno.lib.gui.common.GrandGoogleAnalyticsDialogFragment;
import com.ixmeno.wifi_new.R;

public class PasswordFragment extends GrandGoogleAnalyticsDialogFragment
{

	private Button oButConnect;
	private Button oButConnectAndShare;
	private CheckBox oCheckBox;
	private EditText oEditPass;

	private CompoundButton.OnCheckedChangeListener onAgreeChecked = new CompoundButton.OnCheckedChangeListener()
	{
		/**
		 *
		 * @param buttonView The compound button view whose state has changed.
		 * @param isChecked The new checked state of buttonView.
		 */
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
		{
			// The enabled state and the text colour change together so that a disabled button also
			// looks inactive.
			if (isChecked)
			{
				oButConnectAndShare.setEnabled(true);
				oButConnectAndShare.setTextColor(getResources().getColor(R.color.standard_text));
			}
			else
			{
				oButConnectAndShare.setEnabled(false);
				oButConnectAndShare.setTextColor(getResources().getColor(R.color.listview_text_gray));
			}
			
		}
	};

	private View.OnClickListener onConnectClick = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// The plain connect button always passes true as the private flag.
			finishPasswordDialog(true);
		}
	};
	private View.OnClickListener onConnectAndShareClick = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			dismiss();
		}
	};

	public static PasswordFragment newInstance(String ssid, int agree) {
		PasswordFragment oFragment = new PasswordFragment();
		Bundle oArgs = new Bundle();
		oArgs.putString("ssid", ssid);
		oArgs.putInt("nData1", agree);
		oFragment.setArguments(oArgs);
		return oFragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

		View oView = inflater.inflate(R.layout.fragment_password, container,
				false);

		// getArguments() must be non-null here, so the dialog has to be created through
		// newInstance.
		sNetKey = getArguments().getString("ssid");

		oButConnect = (Button)oView.findViewById(R.id.butConnect);
		oButConnect.setOnClickListener(onConnectClick);

		oButConnectAndShare = (Button)oView.findViewById(R.id.butConnectShare);
		oButConnectAndShare.setOnClickListener(onConnectAndShareClick);

		oCheckBox = (CheckBox)oView.findViewById(R.id.cbAgree);
		// The listener is attached before the initial setChecked below, so ticking the box at
		// start also runs onAgreeChecked and enables the share button. An unticked start fires
		// nothing and leaves the button as the layout defines it.
		oCheckBox.setOnCheckedChangeListener(onAgreeChecked);

		// Any value other than 1 leaves the box unticked, and that includes the -1 default used
		// when the key is missing.
		if (getArguments().getInt("nData1", -1) == 1)
		{
			oCheckBox.setChecked(true);
		}

		oEditPass = (EditText)oView.findViewById(R.id.etPass);

		return oView;
	}
	
	private String sNetKey;
	protected void finishPasswordDialog(boolean bPrivate)
	{
		// An empty field shows a short toast and keeps the dialog open for another try.
		if (!TextUtils.isEmpty(oEditPass.getText()))
		{
			Intent oResIntent = new Intent();
			oResIntent.putExtra("ssid", sNetKey);
			oResIntent.putExtra("password", oEditPass.getText().toString());
			oResIntent.putExtra("privateness", bPrivate);
			if(getActivity() instanceof NetworksActivity)
			{
				((NetworksActivity) getActivity()).setPassword(sNetKey, oEditPass.getText().toString(), bPrivate);
			}
			dismiss();
		}
		else
		{
			Toast.makeText(getActivity(), R.string.popup_header, Toast.LENGTH_SHORT).show();
		}
	}
}
