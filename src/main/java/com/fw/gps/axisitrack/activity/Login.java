/*
 * Signs a user in either by account name or by device name, chosen by two tabs that share one pair
 * of name and password fields. A login click checks the input, then either sends the login at once
 * to the server already stored in preferences, or first fetches the server path from the typed
 * address on a worker thread and sends the login from there. Replies come back to onResponse: an
 * account login then fetches the device list and opens Main, while a device login opens Home
 * directly. The worker thread shows progress and errors through three Handlers created with the
 * activity on the main thread.
 */
package com.fw.gps.axisitrack.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.gps.axisitrack.R;
import com.fw.gps.util.Application;
import com.fw.gps.util.PreferenceStore;
import com.fw.gps.util.ServerRequest;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens both for its own button click and for ServerRequest replies, so one instance drives the
 * whole login flow.
 */
public class Login extends TabActivity implements View.OnClickListener, ServerRequest.ResponseListener {
	
	private EditText serverAddressInput;
	private EditText nameInput;
	private EditText passwordInput;
	private CheckBox rememberPasswordBox;
	private Button loginButton;
	
	private ProgressDialog progressDialog;
	
	/**
	 * True when the typed server differs from the stored one; it tells requestServerPath to show
	 * progress and send the login itself after storing the new server, because onClick did not
	 * send it.
	 */
	private boolean pendingLogin;
	
	/**
	 * Name and password kept for the tab that is hidden; only the tab-change listener writes them,
	 * so they stay null until the first switch.
	 */
	private String userTabName;
	private String userTabPass;
	private String plateTabName;
	private String plateTabPass;
	
	/**
	 * Tags given to newTabSpec and compared in onClick and the tab listener to tell which tab is
	 * active.
	 */
	private static String usernameTabTag = "tab_username";
	private static String plateTabTag = "tab_plate";
	
	private TabHost tabHost;
	
	@Override
	public void onClick(View v) {
		// The remember choice is saved on every click, even when a check below stops the login.
		boolean isChecked = rememberPasswordBox.isChecked();
		PreferenceStore.getInstance(this).setLoginRemember(isChecked);
		String serverAddress;
		String name;
		String password;
		
		serverAddress = serverAddressInput.getText().toString().trim();
		serverAddress = serverAddress.replace("http://","");
		name = nameInput.getText().toString().trim();
		password = passwordInput.getText().toString().trim();
		
		// Checks run in the order server, name, password, and the first empty one shows its toast
		// and stops; the name message depends on whether the account tab is active.
		if(serverAddress == null || serverAddress.length() == 0) {
			Toast.makeText(this, R.string.toast_input_server, Toast.LENGTH_LONG).show();
			return;
		}		
		if(name == null || name.length() == 0) {
			if(tabHost.getCurrentTabTag() == usernameTabTag) {
				Toast.makeText(this, R.string.toast_input_username, Toast.LENGTH_LONG).show();
			}else {
				Toast.makeText(this, R.string.toast_input_devicename, Toast.LENGTH_LONG).show();
			}
			return;
		}		
		if(password == null || password.length() == 0) {
			Toast.makeText(this, R.string.toast_input_password, Toast.LENGTH_LONG).show();
			return;
		}
		
		// A matching server means the stored server path can be used, so the login goes out now
		// while the worker thread still refreshes the path; otherwise the login waits until
		// requestServerPath has stored the new server.
		if(serverAddress.equals(PreferenceStore.getInstance(this).getServer())) {
			pendingLogin = false;
			// Local UTC offset in minutes, sent as H:MM
			int time = Calendar.getInstance().get(Calendar.ZONE_OFFSET) + Calendar.getInstance().get(Calendar.DST_OFFSET);
			// Example: UTC+5:30 gives 19800000 ms, so time is 330 minutes, hour is 5 and the
			// remainder 30, sent as "5:30"; UTC-3:30 gives -210, hour -3 and abs(-30), sent as
			// "-3:30".
			time = time / (60 * 1000);
			int hour = time / 60;
			// The second argument is 0 here and 1 for the device list request, matching the two
			// code branches in onResponse.
			ServerRequest request = new ServerRequest(this, 0, (String)getResources().getText(R.string.progress_login), "Login");
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("Name", name);
			params.put("Pass", password);
			// LoginType is the tab index: 0 for the account tab, 1 for the device tab.
			params.put("LoginType", tabHost.getCurrentTab());
			params.put("GMT", hour + ":" + String.format("%02d", Math.abs(time - hour * 60)));
			params.put("LoginAPP", "ACSH");
			request.setResponseListener(this);
			request.sendRequest(params);
			new Thread(serverPathRunnable).start();
		}else {
			pendingLogin = true;
			new Thread(serverPathRunnable).start();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.login);
		tabHost = getTabHost();
		// Both indicators are built from one layout with their own icon and label; each tab's
		// content is a view already in the login layout.
		View tabUsername = LayoutInflater.from(this).inflate(R.layout.tab_indicator, null);
		TextView labelUsername = tabUsername.findViewById(R.id.tab_indicator_text);
		ImageView imageUsername = tabUsername.findViewById(R.id.tab_indicator_image);
		imageUsername.setImageResource(R.drawable.ic_username);
		labelUsername.setText(R.string.tab_username);
		tabHost.addTab(tabHost.newTabSpec(usernameTabTag).setIndicator(tabUsername).setContent(R.id.login_tab_username));
		View tabPlate = LayoutInflater.from(this).inflate(R.layout.tab_indicator, null);
		TextView labelPlate = tabPlate.findViewById(R.id.tab_indicator_text);
		ImageView imagePlate = tabPlate.findViewById(R.id.tab_indicator_image);
		imagePlate.setImageResource(R.drawable.ic_device);
		labelPlate.setText(R.string.tab_plate);
		tabHost.addTab(tabHost.newTabSpec(plateTabTag).setIndicator(tabPlate).setContent(R.id.login_tab_plate));
		// Each tab keeps its own name and password while the other one is shown
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				// The fields still hold the values of the tab being left, so they are saved into
				// that tab's slots before the other tab's values are restored.
				if(tabId == usernameTabTag) {
					nameInput.setHint(R.string.hint_input_username);
					plateTabName = nameInput.getText().toString().trim();
					plateTabPass = passwordInput.getText().toString().trim();
					nameInput.setText(userTabName);
					passwordInput.setText(userTabPass);
				}else {
					nameInput.setHint(R.string.hint_input_plate);
					userTabName = nameInput.getText().toString().trim();
					userTabPass = passwordInput.getText().toString().trim();
					nameInput.setText(plateTabName);
					passwordInput.setText(plateTabPass);
				}
			}
		});
		
		serverAddressInput = findViewById(R.id.input_server);
		nameInput = findViewById(R.id.input_username);
		passwordInput = findViewById(R.id.input_password);
		PreferenceStore.getInstance(this).setMapType(1);
		rememberPasswordBox = findViewById(R.id.login_remember);
		rememberPasswordBox.setChecked(PreferenceStore.getInstance(this).isLoginRemember());
		loginButton = findViewById(R.id.login_button);
		loginButton.setOnClickListener(this);
		
		// A stored server fills the address field, so onClick takes the direct-login path unless
		// the user edits the address.
		if (PreferenceStore.getInstance(this).getServer() != null
				&& PreferenceStore.getInstance(this).getServer().length() > 0) {
			serverAddressInput.setText(PreferenceStore.getInstance(this).getServer());
		}
		
		// Selecting the device tab here fires the tab listener, which overwrites the fields; the
		// remembered credentials are therefore written only afterwards.
		if(PreferenceStore.getInstance(this).getLoginType() == 0) {
			nameInput.setHint(R.string.hint_input_username);
			tabHost.setCurrentTab(0);
		}else {
			nameInput.setHint(R.string.hint_input_plate);
			tabHost.setCurrentTab(1);
		}
		
		if (PreferenceStore.getInstance(this).isLoginRemember()) {
			nameInput.setText(PreferenceStore.getInstance(this).getUserName());
			passwordInput.setText(PreferenceStore.getInstance(this).getUserPass());
		}
		
	}	
	
	@Override 
    public boolean onKeyDown(int keyCode, KeyEvent event) {     
        // Every back press, repeats included, is consumed by returning true, so the activity never
        // closes through back; only the first press of a hold opens the exit dialog, and other
        // keys get the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK  
                && event.getRepeatCount() == 0) { 
        	showExitDialog();                
        }
        
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
    }    	
    
    /**
     * Runs on the worker thread started by onClick. It reads the first line of getapp.aspx on the
     * typed server, stores the server and that line as the server path, and when pendingLogin is
     * set sends the login with the same parameters as onClick.
     */
    public void requestServerPath() {
    	
    	if(pendingLogin) {
			showProgressHandler.sendEmptyMessage(0);
	    }
    	
    	HttpURLConnection conn = null;
    	try {		
			String serverAddress = serverAddressInput.getText().toString().trim();
			serverAddress = serverAddress.replace("http://","");
			String address = "http://" + serverAddress + "/getapp.aspx";
			URL url = new URL(address);
			conn = (HttpURLConnection) url.openConnection(); 
			conn.connect();			
			BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));   
	        // Only the first line is kept; on an empty body readLine returns null, and that null
	        // is stored as the path.
	        String serverPath = reader.readLine();
	        Log.i("ServerPath", String.valueOf(serverPath));
	        reader.close();				      
	        conn.disconnect();
	        // The server is stored only after a successful read, so a failed fetch leaves the old
	        // server in place and the next click takes this path again.
	        PreferenceStore.getInstance(this).setServer(serverAddress);
	        PreferenceStore.getInstance(this).setServerPath(serverPath);
	        if(pendingLogin) {
	        	hideProgressHandler.sendEmptyMessage(0);
				int time = Calendar.getInstance().get(Calendar.ZONE_OFFSET) + Calendar.getInstance().get(Calendar.DST_OFFSET);
				time = time / (60 * 1000);
				int hour = time / 60;
				String name = nameInput.getText().toString().trim();
				String pass = passwordInput.getText().toString().trim();
				ServerRequest request = new ServerRequest(this, 0, (String)getResources().getText(R.string.progress_login), "Login");
		        HashMap<String,Object> params = new HashMap<String,Object>();
		        params.put("Name", name);
		        params.put("Pass", pass);
		        params.put("LoginType", tabHost.getCurrentTab());
		        params.put("GMT", hour + ":" + String.format("%02d", Math.abs(time - hour * 60)));
		        params.put("LoginAPP", "ACSH");
		        request.setResponseListener(this);
				request.sendRequest(params);
	        }
	        
		} catch (IOException e) {
			// Every IOException ends here, including a malformed address rejected by new URL: the
			// progress dialog is hidden, a connection error toast is shown on the main thread, and
			// no login is sent.
			if (conn != null) {
				conn.disconnect();
			}
			hideProgressHandler.sendEmptyMessage(0);
			errorToastHandler.sendEmptyMessage(0);
			e.printStackTrace();
		}    	
    }
    
    /**
     * Yes ends the whole process at once instead of finishing the activity; No only closes the
     * dialog.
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
	 * Each login click starts a new Thread from this one Runnable.
	 */
	private Runnable serverPathRunnable = new Runnable() {

		@Override
		public void run() {
			// Gives the worker thread a Looper before requestServerPath runs on it.
			Looper.prepare();
			requestServerPath();
			// Nothing is posted to this thread's queue, so the loop ends at once with the thread.
			Looper.myLooper().quitSafely();
			Looper.loop();
		}
		
	};
	
	/**
	 * This Handler is created with the activity on the main thread, so messages sent from the
	 * worker thread run on the UI thread. Each message makes a new spinner that cannot be
	 * cancelled and stores it in progressDialog for the hide handler.
	 */
	private Handler showProgressHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			try {
				super.handleMessage(msg);
				progressDialog = new ProgressDialog (Login.this);
				progressDialog.setMessage(getResources().getString(R.string.progress_text));
				progressDialog.setCancelable(false);  
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDialog.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * Dismisses the last dialog made by showProgressHandler; a message that arrives before any
	 * dialog exists does nothing.
	 */
	private Handler hideProgressHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			try {
				super.handleMessage(msg);
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	private Handler errorToastHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			try {
				super.handleMessage(msg);
				Toast.makeText(Login.this, R.string.connect_error, Toast.LENGTH_LONG).show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
    };
	
	/**
	 * Code 0 is the login reply: state 0 saves settings and then fetches the device list (account
	 * tab) or opens Home (device tab), and any other state shows an error for that tab. Other
	 * codes are the device list reply: state 0 or 2002 stores the list and opens Main, and other
	 * states show a failure toast. A JSONException outside the inner catches shows main_fail and
	 * leaves the user on this screen.
	 */
	@Override
	public void onResponse(String requestName, int code, String result) {
		try {
			JSONObject object = new JSONObject(result);
			int state = object.getInt("state");
			if (code == 0) {
				if (state == 0) {
					
					// Unchecking remember clears saved credentials by storing empty strings; when
					// checked, the field text is saved without trimming.
					if (rememberPasswordBox.isChecked()) {
						PreferenceStore.getInstance(this).setUserName(nameInput.getText().toString());
					    PreferenceStore.getInstance(this).setUserPass(passwordInput.getText().toString());
					}else {
						PreferenceStore.getInstance(this).setUserName("");
						PreferenceStore.getInstance(this).setUserPass("");
					}
					// The tab used is saved so that onCreate reopens it next time.
					PreferenceStore.getInstance(this).setLoginType(tabHost.getCurrentTab());
					
					if(tabHost.getCurrentTab() == 0) {
						try {
    						// warnStr is a dash-separated list read by index; an empty one is
    						// replaced by a default with 0 at indices 0 to 2 and 1 from index 3
    						// on. Indices 0 to 2 become three booleans, and a four-character
    						// string is built from indices 10, 4, 11 and 12, writing "0" for a 1
    						// and "1" otherwise, so 1,0,1,1 there gives "0100". A JSONException
    						// skips these settings but not the login.
    						String alarmInfo = new JSONObject(object.getString("userInfo")).getString("warnStr");
    						if(alarmInfo == null || alarmInfo.length() == 0) {
    							alarmInfo = "0-0-0-1-1-1-1-1-1-1-1-1-1-1-1-1-1-1";
    						}
	    					String[] infos = alarmInfo.split("-");
	    					PreferenceStore.getInstance(this).setAlarmAlert((Integer.parseInt(infos[0]) == 1));
	    					PreferenceStore.getInstance(this).setAlertSound((Integer.parseInt(infos[1]) == 1));
	    					PreferenceStore.getInstance(this).setAlertVibration((Integer.parseInt(infos[2]) == 1));
	    					String alarmSet = "" + (Integer.parseInt(infos[10]) == 1 ? "0" : "1") + (Integer.parseInt(infos[4]) == 1 ? "0" : "1") + 
	    							(Integer.parseInt(infos[11]) == 1 ? "0" : "1") + (Integer.parseInt(infos[12]) == 1 ? "0" : "1");
	    					PreferenceStore.getInstance(this).setAlarmSet(alarmSet);
	    					PreferenceStore.getInstance(this).setAlarmSet2(alarmInfo);
    					}catch(JSONException e) {
    						e.printStackTrace();
    					}
	    				
	    				// When a different account logs in than last time, the stored device
	    				// selection is dropped, so the device list reply picks that account's
	    				// first device.
	    				int id = new JSONObject(object.getString("userInfo")).getInt("userID");
	    				if(PreferenceStore.getInstance(this).getUserId() != id) {
	    					PreferenceStore.getInstance(this).setSelectedDevice(0);
	    					PreferenceStore.getInstance(this).setSelectedDeviceName(null);
	    				}
						PreferenceStore.getInstance(this).setUserId(id);
						PreferenceStore.getInstance(this).setLoginUserId(id);
						PreferenceStore.getInstance(this).setTimeZone(new JSONObject(object.getString("userInfo")).getString("timeZone"));
						
						if(object.has("userInfo")) {
							int appSetting = new JSONObject(object.getString("userInfo")).getInt("APPqzpzkg");
							PreferenceStore.getInstance(this).setAppSetting(appSetting);
						}
						// Asks for the user's whole device list in one page: page 1, PageCount
						// 10000, IsAll true, plus the UI language code; the reply arrives at
						// onResponse with code 1.
						ServerRequest request = new ServerRequest(this, 1, (String)getResources().getText(R.string.progress_text), "GetDeviceList");
				        HashMap<String,Object> params = new HashMap<String,Object>();
				        params.put("ID", PreferenceStore.getInstance(this).getUserId());
				        params.put("PageNo", 1);
				        params.put("PageCount", 10000);
				        params.put("TypeID", 0);
				        params.put("IsAll", true);
				        params.put("Language", getResources().getConfiguration().locale.getLanguage());
				        request.setResponseListener(this);
				        request.sendRequest(params);
						
					}else {
						
						try {
    						// Same parsing as the account branch; the shorter default has 13
    						// fields, which still covers the highest index read, 12.
    						String alarmInfo = new JSONObject(object.getString("deviceInfo")).getString("warnStr");
    						if(alarmInfo == null || alarmInfo.length() == 0) {
    							alarmInfo = "0-0-0-1-1-1-1-1-1-1-1-1-1";
    						}
	    					String[] infos = alarmInfo.split("-");
	    					PreferenceStore.getInstance(this).setAlarmAlert((Integer.parseInt(infos[0]) == 1));
	    					PreferenceStore.getInstance(this).setAlertSound((Integer.parseInt(infos[1]) == 1));
	    					PreferenceStore.getInstance(this).setAlertVibration((Integer.parseInt(infos[2]) == 1));
	    					String alarmSet = "" + (Integer.parseInt(infos[10]) == 1 ? "0" : "1") + (Integer.parseInt(infos[4]) == 1 ? "0" : "1") + 
	    							(Integer.parseInt(infos[11]) == 1 ? "0" : "1") + (Integer.parseInt(infos[12]) == 1 ? "0" : "1");
	    					PreferenceStore.getInstance(this).setAlarmSet(alarmSet);
	    					PreferenceStore.getInstance(this).setAlarmSet2(alarmInfo);
    					}catch(JSONException e) {
    						e.printStackTrace();
    					}
						
						// A device login selects that device directly and stores user id 0; the
						// model falls back to 0 when it is missing or unreadable, and Home opens
						// without a device list.
						int id = new JSONObject(object.getString("deviceInfo")).getInt("deviceID");
						PreferenceStore.getInstance(this).setSelectedDevice(id);
						PreferenceStore.getInstance(this).setSelectedDeviceName(new JSONObject(object.getString("deviceInfo")).getString("deviceName"));
						PreferenceStore.getInstance(this).setCommand(new JSONObject(object.getString("deviceInfo")).getString("sendCommand"));
						PreferenceStore.getInstance(this).setUserId(0);
						PreferenceStore.getInstance(this).setTimeZone(new JSONObject(object.getString("deviceInfo")).getString("timeZone"));
						try {
							int model = new JSONObject(object.getString("deviceInfo")).getInt("model");
							PreferenceStore.getInstance(this).setSelectedDeviceModel(model);
						}catch (Exception e) {
							PreferenceStore.getInstance(this).setSelectedDeviceModel(0);
						}
						Intent intent = new Intent();
						intent.setClass(Login.this, Home.class);
						startActivity(intent);
						finish();
					}
				}else {
					if(tabHost.getCurrentTab() == 0) {
						Toast.makeText(this, R.string.toast_username_error, Toast.LENGTH_LONG).show();
					}else {
						Toast.makeText(this, R.string.toast_plate_error, Toast.LENGTH_LONG).show();
					}
				}
			}else {
				// The list is stored through Application and read back from it below.
				if (state == 0) {
					((Application)getApplication()).saveDeviceList(object.getJSONArray("arr"), result);
					
    				// The previous selection is kept only if its id is still in the list;
    				// otherwise the first device is chosen, and an empty list leaves the selection
    				// at 0. Example: a stored 42 with ids 7 and 42 keeps 42, while a stored 42
    				// with ids 7 and 9 selects 7.
    				int id = PreferenceStore.getInstance(this).getSelectedDevice();
	    				
    			    PreferenceStore.getInstance(this).setSelectedDevice(0);
    			    for(int i = 0; i < Application.getDeviceList().length(); i++) {
    			    	JSONObject item = Application.getDeviceList().getJSONObject(i);	    					
    			    	if(id == item.getInt("id") ) {
    			    		PreferenceStore.getInstance(this).setSelectedDevice(item.getInt("id"));
    		    			PreferenceStore.getInstance(this).setSelectedDeviceName(item.getString("name"));
    		    			PreferenceStore.getInstance(this).setCommand(item.getString("sendCommand"));
    			    		break;
    			    	}
    		    	}
    			    if(PreferenceStore.getInstance(this).getSelectedDevice() == 0) {
    			    	if(Application.getDeviceList().length() > 0) {
    			    		JSONObject item = Application.getDeviceList().getJSONObject(0);
    			    		PreferenceStore.getInstance(this).setSelectedDevice(item.getInt("id"));
    			    		PreferenceStore.getInstance(this).setSelectedDeviceName(item.getString("name"));
    			    		PreferenceStore.getInstance(this).setCommand(item.getString("sendCommand"));
    		    		}
    			    }
						
					Intent intent = new Intent();
					intent.setClass(Login.this, Main.class);
					startActivity(intent);
					finish();
				}else if (state == 2002) {
					
					((Application)getApplication()).saveDeviceList(new JSONArray(), result);
					
    		    	PreferenceStore.getInstance(this).setSelectedDevice(0);
    		    	
					Intent intent = new Intent();
					intent.setClass(Login.this, Main.class);
					startActivity(intent);
					finish();
						
				}else {
					Toast.makeText(this, R.string.toast_get_device_failed, Toast.LENGTH_LONG).show();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			Toast.makeText(this, R.string.main_fail, Toast.LENGTH_LONG).show();
		}
	}
	
}
