/*
 * Wires six buttons to screens and starts the Alert service whenever the activity is created.
 * onClick picks the target class from the clicked view's id and starts it with an otherwise empty
 * intent.
 */
package com.fw.gps.axisitrack.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.fw.gps.axisitrack.R;
import com.fw.gps.axisitrack.service.Alert;

/**
 * The first tab of Main, and the start screen after a plate login: one button per screen. It also
 * starts the warning service.
 */
public class Home extends Activity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.home);
		findViewById(R.id.button_tracking).setOnClickListener(this);
		findViewById(R.id.button_photograph).setOnClickListener(this);
		findViewById(R.id.button_signature).setOnClickListener(this);
		findViewById(R.id.button_setting_record).setOnClickListener(this);
		findViewById(R.id.button_user_info).setOnClickListener(this);
		findViewById(R.id.button_user_list).setOnClickListener(this);
		// On an already running service, startService delivers another start command instead of a
		// second instance, so recreating Home does not duplicate Alert.
		startService(new Intent(this, Alert.class));
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent();
		switch (v.getId()) {
		case R.id.button_tracking:
			intent.setClass(this, DeviceTracking.class);
			break;
		case R.id.button_photograph:
			intent.setClass(this, Photograph.class);
			break;
		case R.id.button_signature:
			intent.setClass(this, Signature.class);
			break;
		case R.id.button_setting_record:
			intent.setClass(this, SettingRecord.class);
			break;
		case R.id.button_user_info:
			intent.setClass(this, UserInfo.class);
			break;
		// Catches button_user_list, the one remaining id that this listener is given.
		default:
			intent.setClass(this, UserList.class);
			break;
		}
		startActivity(intent);
	}
}
