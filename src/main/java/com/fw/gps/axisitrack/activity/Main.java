/*
 * Shows the main screen as four tabs, each running its own activity: Home, DeviceList,
 * DeviceTracking and DeviceMessage, in that order. On creation it asks for location, storage,
 * phone-state and vibrate permissions on Android 6.0 and later. While resumed it listens for the
 * com.fw.gps.device broadcast and switches back to the first tab when it arrives. Back key
 * handling and the exit dialog work as on the login screen.
 */
package com.fw.gps.axisitrack.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.fw.gps.axisitrack.R;
import com.fw.gps.util.PreferenceStore;

/**
 * Targeting API 23 permits the permission calls below; requestAppPermissions checks the running
 * version itself.
 */
@TargetApi(Build.VERSION_CODES.M)
public class Main extends TabActivity {
	
	private TabHost tabHost;
	/**
	 * Request code sent with the permission request and returned to onRequestPermissionsResult.
	 */
	private int permissionRequestCode = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main);
		
		tabHost = getTabHost();
		// Each tab uses the same indicator layout with its own label and icon, and takes an Intent
		// as content so the tab runs a full activity.
		View tabHome = LayoutInflater.from(this).inflate(R.layout.main_tab_indicator, null);
		TextView labelHome = tabHome.findViewById(R.id.tab_indicator_text);
		ImageView imageHome = tabHome.findViewById(R.id.tab_indicator_image);
		labelHome.setText(R.string.tab_title_home);
		imageHome.setImageResource(R.drawable.ic_tab_home);
		Intent intentHome = new Intent().setClass(this, Home.class);
		TabHost.TabSpec specHome = tabHost.newTabSpec("tab_home").setIndicator(tabHome).setContent(intentHome);
		tabHost.addTab(specHome);
		
		View tabList = LayoutInflater.from(this).inflate(R.layout.main_tab_indicator, null);
		TextView labelList = tabList.findViewById(R.id.tab_indicator_text);
		ImageView imageList = tabList.findViewById(R.id.tab_indicator_image);
		labelList.setText(R.string.tab_title_device);
		imageList.setImageResource(R.drawable.ic_device_list);
		Intent intentDevice = new Intent().setClass(this, DeviceList.class);
		TabHost.TabSpec specList = tabHost.newTabSpec("tab_list").setIndicator(tabList).setContent(intentDevice);
		tabHost.addTab(specList);
		
		View tabMonitor = LayoutInflater.from(this).inflate(R.layout.main_tab_indicator, null);
		TextView labelMonitor = tabMonitor.findViewById(R.id.tab_indicator_text);
		ImageView imageMonitor = tabMonitor.findViewById(R.id.tab_indicator_image);
		labelMonitor.setText(R.string.tab_title_monitoring);
		imageMonitor.setImageResource(R.drawable.ic_montoring);
		Intent intentMonitor = new Intent();
		// Both map types open DeviceTracking for the monitoring tab.
		if(PreferenceStore.getInstance(this).getMapType() == 1) {
			intentMonitor.setClass(this, DeviceTracking.class);
		}else {
			intentMonitor.setClass(this, DeviceTracking.class);
		}
		TabHost.TabSpec specMonitor = tabHost.newTabSpec("tab_monitoring").setIndicator(tabMonitor).setContent(intentMonitor);
		tabHost.addTab(specMonitor);
		
		View tabMessage = LayoutInflater.from(this).inflate(R.layout.main_tab_indicator, null);
		TextView labelMessage = tabMessage.findViewById(R.id.tab_indicator_text);
		ImageView imageMessage = tabMessage.findViewById(R.id.tab_indicator_image);
		labelMessage.setText(R.string.tab_title_message);
		imageMessage.setImageResource(R.drawable.ic_message);
		Intent intentMessage = new Intent().setClass(this, DeviceMessage.class);
		TabHost.TabSpec specMessage = tabHost.newTabSpec("tab_message").setIndicator(tabMessage).setContent(intentMessage);
		tabHost.addTab(specMessage);
		
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener(){

			@Override
			public void onTabChanged(String tabId) {
			}
			
		});
		
		requestAppPermissions();
		
	}	
	
	/**
	 * Every back press is consumed by returning true; only the first press of a hold opens the
	 * exit dialog, and other keys get the default handling.
	 */
	@Override 
    public boolean onKeyDown(int keyCode, KeyEvent event) {     
        if (keyCode == KeyEvent.KEYCODE_BACK  
                && event.getRepeatCount() == 0) { 
        	showExitDialog();                
        }
        
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
    }
	
	/**
	 * Confirming kills the process outright, which ends every tab's activity with it; cancelling
	 * only dismisses the dialog.
	 */
	protected void showExitDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.dialog_exit_title);
        builder.setTitle(R.string.dialog_exit);
        builder.setPositiveButton(R.string.dialog_positive, new 
        DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {                                
            	dialog.dismiss();                            
            	android.os.Process.killProcess(android.os.Process.myPid());   
            	}
        });
        builder.setNegativeButton(R.string.dialog_negative, new    
        DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
            	dialog.dismiss();
            	}
        });
        builder.create().show();
    }
	
	/**
	 * Below Android 6.0 nothing is asked at runtime. Otherwise nothing is asked when all five
	 * permissions are granted; if any one is missing, all five are requested in one call and the
	 * answer comes back to onRequestPermissionsResult.
	 */
	private void requestAppPermissions() {
	    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
	        return;
	    }
	    if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
	            && checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
	            && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
	            && checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED
	            && checkSelfPermission(Manifest.permission.VIBRATE) == PackageManager.PERMISSION_GRANTED) {
	        return;
	    }
	    requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
	            Manifest.permission.ACCESS_COARSE_LOCATION,
	            Manifest.permission.WRITE_EXTERNAL_STORAGE,
	            Manifest.permission.READ_PHONE_STATE,
	            Manifest.permission.VIBRATE},
	            permissionRequestCode);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
	    if (grantResults.length == 1 ) {
	        int grantResult = grantResults[0];
	    }
	}
	
	/**
	 * Switches to the first tab, Home, when the com.fw.gps.device broadcast arrives; it is
	 * registered only between onResume and onPause.
	 */
	private BroadcastReceiver deviceReceiver = new BroadcastReceiver() {   

	    @Override  
	    public void onReceive(Context context, Intent intent) { 
	    	
	    	if(intent.getAction().equals("com.fw.gps.device")) {
				tabHost.setCurrentTab(0);
			}
	    }
	};
	
	/**
	 * Unregistering here pairs with the registration in onResume, and the two must stay matched,
	 * because unregistering a receiver that is not registered throws.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(deviceReceiver);
	}

	/**
	 * A new filter is built on each resume, so the receiver hears the broadcast only while this
	 * screen is in front.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.fw.gps.device");
		registerReceiver(deviceReceiver, filter);
	}
	
}
