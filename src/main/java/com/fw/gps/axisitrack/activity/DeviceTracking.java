/*
 * Shows one tracked device and the phone's own position on a Baidu map, refreshes the device on a
 * countdown, and draws a line and a distance between the two points. A background thread posts a
 * tick every second to countdownHandler. When the countdown reaches zero, a GetTracking request
 * goes out. onResponse parses the reply into deviceInfo, and trackHandler then places the marker
 * and info bubble, asks for the address, moves the camera and redraws the line. The LocationClient
 * feeds the phone's position through LocationReceiver into myLatLng, and trackMode, changed by the
 * mode button, decides whether the camera fits both points, follows the phone or follows the
 * device.
 */
package com.fw.gps.axisitrack.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BaiduMap.OnMapStatusChangeListener;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MapViewLayoutParams;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;
import com.baidu.mapapi.utils.DistanceUtil;
import com.fw.gps.axisitrack.R;
import com.fw.gps.model.TrackingData;
import com.fw.gps.util.Application;
import com.fw.gps.util.PreferenceStore;
import com.fw.gps.util.CompassIcons;
import com.fw.gps.util.ServerRequest;

import java.io.File;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceTracking extends Activity implements ServerRequest.ResponseListener {
    /**
     * Id of the device being tracked. It is read from preferences in onCreate and again on each
     * onResume, and is sent as DeviceID in every GetTracking request.
     */
    private int deviceId = 0;
    private BaiduMap baiduMap;
    private MapView mapView = null;
    /**
     * Seconds between automatic tracking requests. The countdown is reset to this after each
     * request, and the refresh thread ticks once per second.
     */
    private int refreshInterval = 15;
    /**
     * Seconds left before the next request, decremented on each tick. Setting it to 1 makes the
     * next tick fire a request at once.
     */
    private int countdown = 15;
    public LocationReceiver locationListener = new LocationReceiver();
    /**
     * Latest phone position from LocationReceiver. It stays null until the first fix, and every
     * method that needs both points checks it.
     */
    private LatLng myLatLng;
    /**
     * Latest device position, set by trackHandler from deviceInfo on each tracking update.
     */
    private LatLng deviceLatLng;
    boolean fitRequested = false;
    /**
     * Set in onCreate so that the first tracking update in mode 0 fits both points into view.
     * trackHandler clears it after that update, so later updates keep the user's view.
     */
    boolean initialFit = false;
    /**
     * Ticker thread started in onResume and interrupted in onPause. A new thread is created on
     * every resume.
     */
    private Thread refreshThread = null;
    /**
     * The marker and the info bubble are created on the first update. Afterwards they are only
     * refilled and moved, so each exists once on the map.
     */
    private ImageView deviceMarker;
    private TextView infoText = null;
    private View infoView = null;
    LocationClient locationClient;
    /**
     * 0 fits both points, 1 follows the phone and 2 follows the device. The mode button cycles 0,
     * 1, 2 and back to 0.
     */
    private int trackMode = 0;
    /**
     * The single line drawn between the two points. It is kept so that drawRoute can remove it
     * before drawing the next one.
     */
    Overlay routeOverlay;
    Button modeButton;
    private TextView addressText;
    /**
     * Replaced with a fresh object on each successful tracking reply and read by trackHandler on
     * the main thread.
     */
    private TrackingData deviceInfo;
    /**
     * Runs on the main thread, so the background refresh thread can touch the countdown label and
     * start requests only by posting messages here.
     */
    private Handler countdownHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            try {
                super.handleMessage(msg);
        
                countdown--;
                if (countdown<=0){
                    // Example: with countdown at 1, the tick makes it 0, a request goes out, and
                    // the label then shows 15 again.
                    requestTracking();
                    
                    countdown = refreshInterval;
                }
                // The "#n" placeholder in the string resource is replaced by the seconds left.
                countdownText.setText(getResources().getString(R.string.refresh_countdown).replace("#n",String.valueOf(countdown)));
            } catch (Exception e) {
                    e.printStackTrace();
        
            }
        }
    };
    /**
     * Decides whether the next GetTracking request shows progress. It is true only for the first
     * request after creation or a manual refresh, because requestTracking clears it.
     */
    private boolean showProgress = true;
    /**
     * Works the same one-shot way for the address label: only the first address request after
     * creation or a refresh shows the wait text.
     */
    private boolean showAddressLabel = true;
    /**
     * Posted by onResponse after each tracking reply. It builds all device-related UI from
     * deviceInfo, and any exception abandons the rest of the update.
     */
    private Handler trackHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            try {
                    super.handleMessage(msg);
                    // An address lookup is sent on every tracking update, whether or not the
                    // position changed.
                    requestAddress(deviceInfo.latitude,deviceInfo.longitude);
                    deviceLatLng = new LatLng(deviceInfo.latitude,
                            deviceInfo.longitude);
                    // The icon depends on both the course and the status. The course is parsed
                    // from a string, so non-numeric text throws and ends this update in the catch
                    // below.
                    Drawable img= getResources().getDrawable(CompassIcons.getCompassIconForType(Integer.parseInt(deviceInfo.course), deviceInfo.status));
                    MapViewLayoutParams.Builder builder = new MapViewLayoutParams.Builder();
                    builder.position(deviceLatLng);
    
                    builder.align(4, 32);
                    builder.layoutMode(MapViewLayoutParams.ELayoutMode.mapMode);
                    // The first update adds the marker view to the map; later updates only swap
                    // its drawable and move it to the new position.
                    if (deviceMarker==null){
                        deviceMarker = new ImageView(DeviceTracking.this);
                        deviceMarker.setImageDrawable(img);
                        mapView.addView(deviceMarker,builder.build());
                    } else {
                        deviceMarker.setImageDrawable(img);
                        mapView.updateViewLayout(deviceMarker, builder.build());
                    }
                    // Status 0 to 4 picks a string resource followed by the server's status text.
                    // Any other status leaves the heading empty.
                    String heading= "";
                    switch (deviceInfo.status){
                    case 0:
                        heading = getResources().getString(R.string.device_running) + " " + deviceInfo.statusText;
                        break;
                    case 1:
                        heading = getResources().getString(R.string.device_alarm) + " " + deviceInfo.statusText;
                        break;
                    case 2:
                        heading = getResources().getString(R.string.device_stopped) + " " + deviceInfo.statusText;
                        break;
                    case 3:
                        heading = getResources().getString(R.string.device_off_line) + " " + deviceInfo.statusText;
                        break;
                    case 4:
                        heading = getResources().getString(R.string.device_no_gps_signal) + " " + deviceInfo.statusText;
                        break;
                    default:
                        heading = "";
                        break;
                    }
                    // Location types 0, 1 and 2 get a fixed label; any other value leaves the
                    // label empty.
                    String timeInfo = "";
                    switch(deviceInfo.locationType){
                    case 0:
                        timeInfo = "LBS";
                        break;
                    case 1:
                        timeInfo = "GPS";
                        break;
                    case 2:
                        timeInfo = "WIFI";
                        break;
    
                    }
                    // The bubble text has three lines: name, location type and heading; the
                    // position time; then speed and a compass direction word taken from the
                    // course.
                    String textToShow = deviceInfo.name + " "+timeInfo + " " + heading + "\n" + deviceInfo.positionTime + "\n"+ getResources().getString(R.string.device_speed) + ":" + deviceInfo.speed + 
                           "Km/h  " + getResources().getString(R.string.device_direction) +
                           ":" + getResources().getString(CompassIcons.getCompassIcon(Integer.parseInt(deviceInfo.course)));
                    // The stop duration is added only for a stopped device whose reply carried a
                    // non-empty stm value.
                    if (deviceInfo.isStop && deviceInfo.stopMinutes!=null && deviceInfo.stopMinutes.length() > 0){
                        // 停留时长以分钟给出，拆分为天、小时、分钟
                        int days = Integer.parseInt(deviceInfo.stopMinutes)/1440;
                        // Example: 1500 minutes gives 1 day, (1500 - 1440) / 60 = 1 hour and 0
                        // minutes. Days are left out when zero, and hours are left out only when
                        // days are zero as well.
                        int hours = (Integer.parseInt(deviceInfo.stopMinutes)-days*24*60)/60;
                        int mins = Integer.parseInt(deviceInfo.stopMinutes)-days*24*60-hours*60;
                        textToShow = textToShow + 
                                "\n" + getResources().getString(R.string.device_stop_duration) +
                                ":" + (days>0? days + getResources().getString(R.string.days):"") + (hours>0 || days>0? hours + getResources().getString(R.string.hours):"") + mins + getResources().getString(R.string.mins);
                    }
                        
    
                    // A second builder places the info bubble at the device point, with a y offset
                    // of -10 dp converted to pixels by dpToPx.
                    builder = new MapViewLayoutParams.Builder();
                    builder.position(deviceLatLng);
    
                    builder.yOffset(-dpToPx(10));
                    builder.align(4, 16);
                    builder.layoutMode(MapViewLayoutParams.ELayoutMode.mapMode);
                    // The bubble layout is inflated once and its text view kept, so later updates
                    // only set the text and move the view.
                    if (infoView==null) {
                        infoView= getLayoutInflater().inflate(R.layout.map_device_info_layout, null);
                        infoText = infoView.findViewById(R.id.text_info);
                        infoText.setText(textToShow);
                        mapView.addView(infoView,builder.build());
                    } else {
                        infoText.setText(textToShow);
                        mapView.updateViewLayout(infoView, builder.build());
                    }
                    
                    // Mode 2 centres the camera on the device at the current zoom. Mode 0 fits
                    // both points only on the first update or when fitRequested is set. Mode 1
                    // leaves the camera to LocationReceiver.
                    if (trackMode ==2) {
            
                    MapStatus.Builder builder2 = new MapStatus.Builder();
                    builder2.target(deviceLatLng);
                    baiduMap.setMapStatus(MapStatusUpdateFactory.newMapStatus(builder2.build()));
                    } else {
                        if (trackMode==0 && (fitRequested || initialFit)) {
                            fitRequested = false;
                            zoomToFit();
                        }
                    }
                    initialFit = false;
                // The line and distance are refreshed here as well as on each phone fix, so
                // movement on either side updates them.
                drawRoute();
                
                updateDistance();
            } catch (Exception e) {
                    e.printStackTrace();
        
            }
        }
    };
    /**
     * Lets the refresh button run sendCommand through the main thread's message queue.
     */
    private Handler commandHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            try {
                super.handleMessage(msg);
                sendCommand();
            } catch (Exception e) {
                e.printStackTrace();
        
            }
        }
    };


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView is called.
		requestWindowFeature (Window.FEATURE_NO_TITLE);
		initialFit = true;
		setContentView(R.layout.map_device_tracking_layout);
		findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
				
			}
		});
		findViewById(R.id.button_refresh).setOnClickListener(new OnClickListener() {
			
            @Override
            public void onClick(View v) {
                showProgress = true;
                showAddressLabel = true;
                // With the countdown set to 1, the single tick sent right after reaches zero and
                // sends a tracking request at once, with progress and the wait label shown again.
                countdown = 1;
                countdownHandler.sendEmptyMessage(0);
                // The refresh button also sends a command to the device. Its reply is handled
                // under request code 101.
                commandHandler.sendEmptyMessage(0);
                
            }
        });
        
        // The device model is used only by sendCommand. With login type 0 it is looked up by the
        // selected id in the application's device list; otherwise it comes from preferences. If no
        // entry matches, deviceModel stays 0.
        if (PreferenceStore.getInstance(this).getLoginType() == 0) {
            for (int i=0; i<Application.getDeviceList().length(); i++) {
                try {
                    JSONObject device = Application.getDeviceList().getJSONObject(i);
                    if (PreferenceStore.getInstance(this).getSelectedDevice() == device.getInt("id")) {
                        deviceModel = device.getInt("model");
                        break; 
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else {
            deviceModel = PreferenceStore.getInstance(this).getSelectedDeviceModel();
        }
		addressText = findViewById(R.id.text_address);
		addressText.setText(PreferenceStore.getInstance(this).getSelectedDeviceName() + ":" + getResources().getString(R.string.wait_for_update));
		countdownText = findViewById(R.id.text_countdown);
        mapView = findViewById(R.id.map_view);
        baiduMap = mapView.getMap();
        mapView.showScaleControl(true);
        mapView.showZoomControls(false);
        MapStatus.Builder builder = new MapStatus.Builder();
        // Fixed starting view at zoom 5, kept until the first tracking update fits or centres the
        // map.
        builder.target(new LatLng(35.915,112.4035)).zoom(5);
        baiduMap.setMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()));

        deviceId = PreferenceStore.getInstance(this).getSelectedDevice();
        locationClient = new LocationClient(getApplicationContext()); //声明LocationClient类
        locationClient.registerLocationListener(locationListener);

        LocationClientOption option = new LocationClientOption();
        option.setOpenGps(true);//设置是否使用gps

        option.setCoorType("bd09ll");//设置返回的定位结果坐标系

        // The phone's position is requested every 10000 ms while the client runs.
        option.setScanSpan(10000);
        locationClient.setLocOption(option);
        
        // 开启定位图层
        baiduMap.setMyLocationEnabled(true);
        
        baiduMap.setOnMapStatusChangeListener(new OnMapStatusChangeListener() {
            
            @Override
            public void onMapStatusChangeStart(MapStatus status, int reason) {
            }
            
            @Override
            public void onMapStatusChangeStart(MapStatus status) {
            }
            
            @Override
            public void onMapStatusChangeFinish(MapStatus status) {
                // In the follow modes, any pan that ends away from the followed point is snapped
                // back to it. Mode 0 leaves the map free.
                // The status's own target is the centre: one worked out from the bounds can
                // differ in the last digit, and each snap back would then start another.
                LatLng center = status.target;
                if (trackMode==1) {
                    if (myLatLng != null && (center.latitude != myLatLng.latitude 
                            || center.longitude != myLatLng.longitude)) {
                        MapStatus.Builder builder2 = new MapStatus.Builder();
                        builder2.target(myLatLng);
                        baiduMap.setMapStatus(MapStatusUpdateFactory.newMapStatus(builder2.build()));
                    }
                } else if (trackMode == 2) {
                    if (deviceLatLng != null && (center.latitude != deviceLatLng.latitude 
                            || center.longitude != deviceLatLng.longitude)) {
                        MapStatus.Builder builder2 = new MapStatus.Builder();
                        builder2.target(deviceLatLng);
                        baiduMap.setMapStatus(MapStatusUpdateFactory.newMapStatus(builder2.build()));
                    }
                }
                 
            }
            
            @Override
            public void onMapStatusChange(MapStatus status) {
                
            }

        });
		findViewById(R.id.button_zoom_in).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
			    baiduMap.setMapStatus(MapStatusUpdateFactory.zoomTo(baiduMap.getMapStatus().zoom+1));
			    // The zoom-in button is disabled once the maximum level is reached. A press of
			    // either zoom button re-enables the other one.
			    if (baiduMap.getMapStatus().zoom >= baiduMap.getMaxZoomLevel()) {
			        DeviceTracking.this.findViewById(R.id.button_zoom_in).setEnabled(false);
			    }
		        DeviceTracking.this.findViewById(R.id.button_zoom_out).setEnabled(true);
			}	
		});
		findViewById(R.id.button_zoom_out).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
			    baiduMap.setMapStatus(MapStatusUpdateFactory.zoomTo(baiduMap.getMapStatus().zoom-1));
                if (baiduMap.getMapStatus().zoom <= baiduMap.getMinZoomLevel()) {
                    DeviceTracking.this.findViewById(R.id.button_zoom_out).setEnabled(false);
                }
                DeviceTracking.this.findViewById(R.id.button_zoom_in).setEnabled(true);
			}
		});
        updateDistance();
        modeButton = findViewById(R.id.button_mode);
        modeButton.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {

                // Entering modes 1 and 2 centres the map at zoom 15 on the point to follow, if
                // that point is known yet. Returning to mode 0 fits both points at once.
                if (trackMode==0) {
                    if (myLatLng!=null) {
                        MapStatus.Builder builder2 = new MapStatus.Builder();
                        builder2.target(myLatLng).zoom(15);
                        baiduMap.setMapStatus(MapStatusUpdateFactory.newMapStatus(builder2.build()));
                    }
                    trackMode = 1;
                    modeButton.setBackgroundResource(R.drawable.mode_device);
                } else if (trackMode == 1) {
                    if (deviceLatLng!=null) {
                        MapStatus.Builder builder2 = new MapStatus.Builder();
                        builder2.target(deviceLatLng).zoom(15);
                        baiduMap.setMapStatus(MapStatusUpdateFactory.newMapStatus(builder2.build()));
                    }
                    trackMode = 2;
                    modeButton.setBackgroundResource(R.drawable.mode_device_tracking);
                } else if (trackMode == 2) {
                    trackMode = 0;
                    modeButton.setBackgroundResource(R.drawable.mode_fit);
                    zoomToFit();
                }
            }
        });
        CheckBox satelliteCheckbox = DeviceTracking.this.findViewById(R.id.checkbox_satellite);
		satelliteCheckbox.setOnCheckedChangeListener(new OnCheckedChangeListener() {

	        @Override
		    public void onCheckedChanged(CompoundButton buttonView,	boolean isChecked) {
	            // Reads the checkbox back from the view instead of using isChecked; both give the
	            // same state here.
	            if (((CheckBox)DeviceTracking.this.findViewById(R.id.checkbox_satellite)).isChecked()) {
	                baiduMap.setMapType(BaiduMap.MAP_TYPE_SATELLITE);
                } else {
                    baiduMap.setMapType(BaiduMap.MAP_TYPE_NORMAL);
                }
		    }
		 });
		// Map type 1 in preferences hides the navigation button.
		if (PreferenceStore.getInstance(DeviceTracking.this).getMapType() == 1) {
            DeviceTracking.this.findViewById(R.id.button_navi).setVisibility(View.GONE);
        }
		DeviceTracking.this.findViewById(R.id.button_navi).setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
            	// 路线规划
            	try {
					// Nothing happens until both positions are known.
					if (myLatLng==null || deviceLatLng==null) return;
            	    // Builds a driving-directions intent URI for the Baidu Map app, from the phone
            	    // position to the device, with the destination named after the selected
            	    // device.
            	    Intent intent = Intent.getIntent("intent://map/direction?"
                            + "origin=latlng:"+myLatLng.latitude+","+myLatLng.longitude+"|name:我的位置"
                            + "&destination=latlng:"+deviceLatLng.latitude+","+deviceLatLng.longitude+"|name:"+PreferenceStore.getInstance(DeviceTracking.this).getSelectedDeviceName()+""
                            + "&mode=driving"
                            + "&src=ExampleCo|ExampleApp#Intent;scheme=bdapp;package=com.baidu.BaiduMap;end"); 
                    // The app is launched only when its data folder exists; otherwise a toast asks
                    // the user to install it.
                    if (isAppInstalled("com.baidu.BaiduMap")) {
                        startActivity(intent);
                    } else {
                        Toast.makeText(DeviceTracking.this, "要实现人车导航，请先安装百度地图", 3000).show();
                        Log.e("GasStation", "没有安装百度地图客户端");
                    }
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                }
             
            }
        });

        
	}

	@Override
	protected void onDestroy() {
        // The MapView follows the activity lifecycle, so it is destroyed here before the
        // activity's own teardown.
        mapView.clearAnimation();
        mapView.onDestroy();
		super.onDestroy();
	}



	@Override
	protected void onPause() {
		// Cleared first, so that a location fix arriving during the pause stops the client instead
		// of moving the map.
		resumed = false;
		if (refreshThread != null) {
			// Interrupting wakes the ticker from its sleep, which ends its loop, so no more ticks
			// arrive while the activity is paused.
			refreshThread.interrupt();
		}
        mapView.onPause();
		if (locationClient != null) {
			locationClient.stop();
		}
		super.onPause();
	}

	/**
	 * True between onResume and onPause; LocationReceiver checks it.
	 */
	private boolean resumed;



	/**
	 * Model of the selected device, sent with the command in sendCommand.
	 */
	int deviceModel;

	private TextView countdownText;
	


	@Override
	protected void onResume() {
		resumed = true;
        deviceId = PreferenceStore.getInstance(DeviceTracking.this).getSelectedDevice();
		// As with the refresh button, this makes the first tick send a request right away on every
		// resume.
		countdown = 1;
		countdownHandler.sendEmptyMessage(0);
		refreshThread = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					// Posts one tick per second until interrupted in onPause.
					while (true) {
						countdownHandler.sendEmptyMessage(0);
						Thread.sleep(1000);
					}
				} catch (InterruptedException e) {
						e.printStackTrace();
				}
			}
		});
		refreshThread.start();
        mapView.onResume();
		if (locationClient!=null) {
			locationClient.start();
		}
		super.onResume();
	}
	/**
	 * Sends the command with request code 101 and no progress. onResponse turns the known negative
	 * replies into toasts.
	 */
	private void sendCommand(){
	    ServerRequest request = new ServerRequest(this, 101, false, "SendCommandByAPP");
	    HashMap<String, Object> pairs = new HashMap<String, Object>();
	    pairs.put("SN", "");
	    pairs.put("DeviceID", PreferenceStore.getInstance(this).getSelectedDevice());
	    pairs.put("CommandType", "CR");
	    pairs.put("Model", String.valueOf(deviceModel));
	    pairs.put("Paramter", "");
	    request.setResponseListener(this);
	    request.sendRequest(pairs);
	}

	/**
	 * Receives phone fixes from the LocationClient, moves the my-location layer, and in mode 1
	 * keeps the camera on the phone.
	 */
	public class LocationReceiver implements BDLocationListener {


        @Override
        public void onReceiveLocation(BDLocation location) {
            if (location == null) return;
            MyLocationData locData = new MyLocationData.Builder()
            .accuracy(location.getRadius())
            .direction(100).latitude(location.getLatitude())
            .longitude(location.getLongitude()).build();
            baiduMap.setMyLocationData(locData);
            myLatLng = new LatLng(location.getLatitude(),location.getLongitude());
            // While paused, a late fix stops the client instead of updating the camera or the
            // line.
            if (resumed) {
                if (trackMode == 1) {
                    MapStatus.Builder builder2 = new MapStatus.Builder();
                    builder2.target(myLatLng);
                    baiduMap.setMapStatus(MapStatusUpdateFactory.newMapStatus(builder2.build()));
                }
                drawRoute();
                updateDistance();
            } else {
                if (locationClient !=null) {
                    locationClient.stop();
                }
            }
        }



    }

	private void updateDistance() {
		// The distance row stays hidden until both points exist, or when the phone position has 0
		// or -1 for either coordinate.
		if (deviceLatLng==null || myLatLng==null || myLatLng.latitude==0 || myLatLng.longitude==0 || myLatLng.latitude==-1 || myLatLng.longitude == -1){
		    findViewById(R.id.layout_distance).setVisibility(View.GONE);
			return;
		}
		findViewById(R.id.layout_distance).setVisibility(View.VISIBLE);
        double distance = DistanceUtil.getDistance(deviceLatLng, myLatLng);
        // The row is also hidden when the points are more than 3,000,000 m apart.
        if (distance > 3000000) {
            findViewById(R.id.layout_distance).setVisibility(View.GONE);
            return;
        }
		// Under 1000 m the distance is shown in whole metres; otherwise in whole kilometres,
		// truncated, so 2500 m reads 2km and 999.7 m reads 999m.
		if (distance<1000){
			((TextView)findViewById(R.id.text_distance)).setText(getResources().getString(R.string.device_distance) + " " +  (int)distance +  "m");
		} else {
			((TextView)findViewById(R.id.text_distance)).setText(getResources().getString(R.string.device_distance) + " " +  (int)(distance/1000) +  "km");
		}
	}

	/**
	 * Builds bounds from whichever of the two points are known and moves the camera so that they
	 * fit in view.
	 */
	private void zoomToFit() {
		LatLngBounds.Builder builder = new LatLngBounds.Builder();
		if (myLatLng != null) {
		    builder.include(myLatLng);
		}
		if (deviceLatLng != null) {
    		builder.include(deviceLatLng);
		}
        baiduMap.setMapStatus(MapStatusUpdateFactory.newLatLngBounds(builder.build()));
	}

	/**
	 * Request code 0 sends the reply to the tracking branch of onResponse, which parses it and
	 * posts trackHandler.
	 */
	private void requestTracking() {
		ServerRequest request = new ServerRequest(this, 0, showProgress, "GetTracking");
		HashMap<String, Object> pairs = new HashMap<String, Object>();
		pairs.put("DeviceID", deviceId);
        pairs.put("Model", 0);
		pairs.put("TimeZones", PreferenceStore.getInstance(this).getTimeZone());
        pairs.put("MapType", "Baidu");
        pairs.put("Language", getResources().getConfiguration().locale.getLanguage());
		request.setResponseListener(this);
		request.sendRequest(pairs);
		// Only the first request after a reset shows progress.
		showProgress = false;
	}
	// 通过应用数据目录是否存在判断应用是否已安装
	private boolean isAppInstalled(String uri) {
        // For "com.baidu.BaiduMap", this checks whether /data/data/com.baidu.BaiduMap exists.
        File f = new File("/data/data/" + uri);
        return f.exists();
      }
	// 在设备位置与本机位置之间画线
    public void drawRoute() {
        if (deviceLatLng == null || myLatLng == null) return;
        // Removing the previous overlay keeps only one line on the map.
        if (routeOverlay != null) {
            routeOverlay.remove();
        }
        List<LatLng> linePoints = new ArrayList<LatLng>();
        linePoints.add(deviceLatLng);
        linePoints.add(myLatLng);
        OverlayOptions polyline = new PolylineOptions().points(linePoints).color(Color.rgb(0, 255, 51)).width(5);
        routeOverlay = baiduMap.addOverlay(polyline);
    }
	private void requestAddress(double lat, double lng) {
		if (showAddressLabel) {
			addressText.setText(PreferenceStore.getInstance(this).getSelectedDeviceName() + ":" + getResources().getString(R.string.wait_for_update));
		}
		// Request code 1 lands in the final else branch of onResponse, which shows the returned
		// address.
		ServerRequest request = new ServerRequest(this, 1, false, "GetAddressByLatlng");
		HashMap<String, Object> pairs = new HashMap<String, Object>();
		pairs.put("Lat", String.valueOf(lat));
		pairs.put("Lng", String.valueOf(lng));
        pairs.put("MapType", "Baidu");
        pairs.put("Language", getResources().getConfiguration().locale.getLanguage());
		request.setResponseListener(this);
		request.sendRequest(pairs);
		showAddressLabel = false;
	}



	@Override
	public void onResponse(String requestType, int requestCode, String response) {
		// Code 0 is the tracking reply, 101 is the command reply, and any other code is the
		// address reply.
		if (requestCode == 0) {
			try {
				JSONObject result = new JSONObject(response);
				// With a non-zero state, deviceInfo keeps its previous value, but trackHandler is
				// still posted below and redraws from it.
				if (result.getInt("state")==0){
						deviceInfo = new TrackingData();
						deviceInfo.deviceId = PreferenceStore.getInstance(this).getSelectedDevice();
						deviceInfo.name = PreferenceStore.getInstance(this).getSelectedDeviceName();
						deviceInfo.positionTime = result.getString("positionTime");
						deviceInfo.longitude = Double.parseDouble(result.getString("lng"));
						deviceInfo.latitude = Double.parseDouble(result.getString("lat"));
						deviceInfo.course = result.getString("course");
						deviceInfo.speed = Double.parseDouble(result.getString("speed"));
						deviceInfo.isStop = result.getInt("isStop")==1; 
						// stm may be absent. getString then throws, and stopMinutes keeps the
						// value a new TrackingData starts with.
						try {
						    deviceInfo.stopMinutes = result.getString("stm");
						} catch (Exception ex) {
						}
                        deviceInfo.locationType = result.getInt("isGPS");
                    deviceInfo.statusText = "";
                    // Example: "2-text" gives status 2 and status text "text", and "3" is read as
                    // an int. "2-" splits to just "2", so the text stays empty.
                    if (result.getString("status").indexOf("-")>=0) {
                        String[] stat = result.getString("status").split("-");
                        deviceInfo.status = Integer.parseInt(stat[0]);
                        if (stat.length>1){
                            deviceInfo.statusText = stat[1];
                        }
                    } else {
                        deviceInfo.status = result.getInt("status");
                    }
				}
				trackHandler.sendEmptyMessage(0);
			} catch (JSONException e) {
					e.printStackTrace();
			}
			
		} else if (requestCode == 101) {
			// Only the replies -1 to -4 produce a toast; any other reply is ignored.
			if (response.equals("-1")) {
                Toast.makeText(this, R.string.error_command_delivery_failed, 3000).show();
            } else if (response.equals("-2")) {
                Toast.makeText(this, R.string.error_command_sent_failed, 3000).show();
            } else if (response.equals("-3")) {
                Toast.makeText(this, R.string.error_device_no_support, 3000).show();
            } else if (response.equals("-4")) {
                Toast.makeText(this, R.string.error_device_offline, 3000).show();
            }
        } else {
			// An empty reply leaves the label as it was.
			if (response.length()>0) {
				addressText.setText(PreferenceStore.getInstance(this).getSelectedDeviceName() + ":" + response);
			}
		}
		
	}
	   /**
	    * Rounds to the nearest pixel by adding 0.5 before truncating. With density 1.75, 10 dp
	    * gives 17.5 + 0.5 = 18; with density 1.33, it gives 13.3 + 0.5 = 13.8, which becomes 13.
	    */
	   public int dpToPx(float dp)
	    {
	        float scale = getResources().getDisplayMetrics().density;
	        return (int) (dp * scale + 0.5f);
	    }
}
