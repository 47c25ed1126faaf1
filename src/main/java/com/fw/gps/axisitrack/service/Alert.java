/*
 * Polls a server for new warnings while running as a foreground service and turns each one into a
 * system notification. onCreate registers a receiver for a package-specific broadcast action and
 * wraps that same action in a PendingIntent. onStartCommand creates the notification channels,
 * goes foreground and sets a repeating alarm that fires the broadcast every 20 seconds. Each
 * broadcast posts a message to pollHandler, which sends a GetNewWarn request when alarm alerts are
 * enabled, and onResponse builds the notification. lastWarnId is the shared state: each response
 * can replace it, and the next poll sends it back as LastID.
 */
package com.fw.gps.axisitrack.service;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.fw.gps.axisitrack.R;
import com.fw.gps.axisitrack.activity.DeviceMessage;
import com.fw.gps.axisitrack.activity.Home;
import com.fw.gps.axisitrack.activity.Main;
import com.fw.gps.util.Application;
import com.fw.gps.util.PreferenceStore;
import com.fw.gps.util.ServerRequest;

import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@TargetApi(Build.VERSION_CODES.O)
public class Alert extends Service implements ServerRequest.ResponseListener {


	private Notification.Builder warnBuilder = null;

	/**
	 * Id of the last warning the server returned, starting at 0. Every poll sends it as LastID,
	 * and every response that carries an id replaces it.
	 */
	private int lastWarnId;

	/**
	 * Request id attached to each GetNewWarn request; onResponse ignores any response whose id
	 * differs.
	 */
	private static int warnRequestId;

	private NotificationManager nm;// 用于显示消息

	/**
	 * Target of the repeating alarm broadcast. Each delivery only posts empty message 0 to
	 * pollHandler, which does the polling.
	 */
	private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i("Service.Alert", "BroadcastReceiver");
			pollHandler.sendEmptyMessage(0);
		}
	};

	AlarmManager alarmManager;
	PendingIntent alarmIntent;

	/**
	 * Channel ids. onResponse composes ids by appending "_Sound" and "_Vibration" to
	 * notificationStr, so these four strings must keep exactly that pattern.
	 */
	private String notificationStr = "Notification";
	private String notificationSoundStr = "Notification_Sound";
	private String notificationVibrationStr = "Notification_Vibration";
	private String notificationSoundVibrationStr = "Notification_Sound_Vibration";

	@Override
	public void onCreate() {

		super.onCreate();
		nm = (NotificationManager) getSystemService(Service.NOTIFICATION_SERVICE);
		alarmManager = (AlarmManager) getSystemService(Service.ALARM_SERVICE);
		// The same action string is used for the alarm's broadcast and for the receiver's filter;
		// if the two differed, the alarm would fire but nothing would poll.
		String Current_ACTION = getPackageName() + ".MService";
		Intent intent = new Intent();
		intent.setAction(Current_ACTION);
		// onStart and onStartCommand reuse this one PendingIntent, so re-arming the alarm replaces
		// the earlier schedule instead of adding a second one.
		alarmIntent = PendingIntent.getBroadcast(Alert.this, 0, intent, 0);

		IntentFilter filter = new IntentFilter();
		filter.addAction(Current_ACTION);
		registerReceiver(refreshReceiver, filter);
		Intent notificationIntent = new Intent();
		if (PreferenceStore.getInstance(this).getLoginType() == 0) {
			notificationIntent.setClass(this, Main.class);
		} else {
			notificationIntent.setClass(this, Home.class);
		}
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		
		
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onDestroy() {
		// cancelAll removes every notification this app posted, including the warnings, not only
		// the foreground one.
		NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		nm.cancelAll();
		if (this.pollThread != null) {
			this.pollThread.interrupt();
		}

		// The receiver was registered in onCreate and has to be unregistered here, or the system
		// reports it as leaked.
		unregisterReceiver(refreshReceiver);
		// The repeating alarm would otherwise keep waking the device for this receiver.
		if (alarmManager != null) {
			alarmManager.cancel(alarmIntent);
		}

		super.onDestroy();
	}

	/**
	 * Also reached through super.onStartCommand at the end of onStartCommand, which calls onStart,
	 * so the alarm is set twice per start; the second call replaces the first because the
	 * PendingIntent is the same.
	 */
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		if (this.pollThread != null) {
			try {
				this.pollThread.start();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if (alarmManager != null) {
			// First delivery right away, then every 20 × 1000 = 20,000 ms; RTC_WAKEUP wakes the
			// device to deliver it.
			alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,
					System.currentTimeMillis(), 20 * 1000, alarmIntent);

		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// Four channels cover the sound/vibration combinations. An app cannot change a channel's
		// sound or vibration once it exists, so each warning picks its behaviour by channel id
		// instead.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(
					notificationStr, notificationStr,
					NotificationManager.IMPORTANCE_DEFAULT);
			channel.enableLights(false);
			channel.setShowBadge(false);
			channel.enableVibration(false);
			// A null sound silences this channel; the two sound channels skip this call and keep
			// the default notification sound.
			channel.setSound(null, null);
			if (nm != null) {
				nm.createNotificationChannel(channel);
			}

			NotificationChannel channel1 = new NotificationChannel(
					notificationSoundStr, notificationSoundStr,
					NotificationManager.IMPORTANCE_DEFAULT);
			channel1.enableLights(false);
			channel1.setShowBadge(false);
			channel1.enableVibration(false);
			if (nm != null) {
				nm.createNotificationChannel(channel1);
			}

			NotificationChannel channel2 = new NotificationChannel(
					notificationVibrationStr, notificationVibrationStr,
					NotificationManager.IMPORTANCE_DEFAULT);
			channel2.enableLights(false);
			channel2.setShowBadge(false);
			channel2.enableVibration(true);
			channel2.setSound(null, null);
			if (nm != null) {
				nm.createNotificationChannel(channel2);
			}

			NotificationChannel channel3 = new NotificationChannel(
					notificationSoundVibrationStr, notificationSoundVibrationStr,
					NotificationManager.IMPORTANCE_DEFAULT);
			channel3.enableLights(false);
			channel3.setShowBadge(false);
			channel3.enableVibration(true);
			if (nm != null) {
				nm.createNotificationChannel(channel3);
			}

		}

		// The foreground notification uses the silent channel and opens Main when tapped.
		Intent notificationIntent = new Intent(this, Main.class);
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
				notificationIntent, 0);
		Notification notification;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			notification = new Notification.Builder(this)
					.setChannelId(notificationStr).setAutoCancel(true)
					.setContentIntent(pendingIntent)
					.setWhen(System.currentTimeMillis()).build();
		} else {
			notification = new Notification.Builder(this).setAutoCancel(true)
					.setContentIntent(pendingIntent)
					.setWhen(System.currentTimeMillis()).build();
		}

		// defaults only take effect below Android 8; from 8 on, the channel decides, and this
		// channel has vibration off.
		notification.defaults = Notification.DEFAULT_VIBRATE;

		// Id 1 belongs to the foreground notification; warnings are posted under 100000 plus their
		// warning id.
		startForeground(1, notification);

		if (this.pollThread != null) {
			try {
				this.pollThread.start();
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		if (alarmManager != null) {

			alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,
					System.currentTimeMillis(), 20 * 1000, alarmIntent);

		}

		return super.onStartCommand(intent, flags, startId);
	}

	private Thread pollThread = null;

	/**
	 * Created while the service is constructed on the main thread, so it is bound to that looper
	 * and handleMessage runs there.
	 */
	private Handler pollHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				// With alarm alerts off, each tick returns at once while the alarm keeps firing.
				if(!PreferenceStore.getInstance(Alert.this).isAlarmAlert()){
					return;
				}
				ServerRequest request = new ServerRequest(Alert.this,
						warnRequestId, false, "GetNewWarn");
				HashMap<String, Object> para = new HashMap<String, Object>();
				// Login type 0 sends the user id as ID; any other type sends the selected device.
				// TypeID sends the login type alongside.
				if (PreferenceStore.getInstance(Alert.this).getLoginType() == 0) {
					para.put("ID",
							PreferenceStore.getInstance(Alert.this).getUserId());
				} else {
					para.put("ID",
							PreferenceStore.getInstance(Alert.this)
									.getSelectedDevice());
				}
				

				para.put("TypeID",
						PreferenceStore.getInstance(Alert.this).getLoginType());
				para.put("LastID", lastWarnId);
				para.put("TimeZones",
						PreferenceStore.getInstance(Alert.this).getTimeZone());
				para.put("Language", Locale.getDefault().toString());
				request.setResponseListener(Alert.this);
				request.sendRequest(para);

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	};

	@Override
	public void onResponse(String action, int requestId, String response) {
		JSONObject jsonObject = null;
		try {

			jsonObject = new JSONObject(response);
			// Only responses tagged with warnRequestId are handled; others are parsed and then
			// ignored.
			if (requestId == warnRequestId) {
				int state = jsonObject.getInt("state");

				// State 0 carries a new warning; any other state only advances lastWarnId when the
				// response has an id.
				if (state == 0) {
					// Stored first, so the notification id, the PendingIntent request code and the
					// next poll's LastID all use the new value.
					lastWarnId = jsonObject.getInt("id");

					warnBuilder = new Notification.Builder(this);
					warnBuilder.setSmallIcon(R.drawable.ic_notification)
							.setWhen(System.currentTimeMillis())
							.setAutoCancel(true);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
						// Example: with sound and vibration both on, "Notification" + "_Sound" +
						// "_Vibration" gives "Notification_Sound_Vibration", which is channel3;
						// with both off the silent "Notification" channel is used.
						String channelId = notificationStr;
						if(PreferenceStore.getInstance(this).isAlertSound()){
							channelId+="_Sound";
						}
						if(PreferenceStore.getInstance(this).isAlertVibration()){
							channelId+="_Vibration";
						}
						warnBuilder.setChannelId(channelId);
					}

					String name = "";
					Intent intent = new Intent();
					// For login type 0 the device id is attached and its name is looked up in the
					// cached device list, where the first matching entry wins and an entry that
					// fails to parse is logged and skipped. Other login types leave name empty, so
					// the title is just warnTxt.
					if (PreferenceStore.getInstance(Alert.this).getLoginType() == 0) {
						intent.setClass(this, DeviceMessage.class);
						intent.putExtra("deviceId", jsonObject.getInt("deviceID"));
						// 循环
						JSONArray devices = Application.getDeviceList();
						for (int i = 0; i < devices.length(); i++) {
							JSONObject deviceJson;
							try {
								deviceJson = devices.getJSONObject(i);
								if (jsonObject.getInt("deviceID") == deviceJson
										.getInt("id")) {
									name = deviceJson.getString("name");
									break;
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}

						}

					} else {
						intent.setClass(this, DeviceMessage.class);
					}
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
							| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
					// Request code 100000 + lastWarnId gives each warning its own PendingIntent;
					// with a shared code, FLAG_UPDATE_CURRENT would overwrite the extras of
					// earlier notifications. Example: warning id 42 uses 100042 for both the
					// request code and the notification id.
					PendingIntent pendingIntent = PendingIntent.getActivity(this, 100000+lastWarnId, intent,
							PendingIntent.FLAG_UPDATE_CURRENT);

					warnBuilder.setContentIntent(pendingIntent);

					warnBuilder.setContentTitle(name
							+ jsonObject.getString("warnTxt"));
					warnBuilder.setContentText(jsonObject.getString("warnTime"));
					
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
						warnBuilder.setFullScreenIntent(pendingIntent, false);
						
					}
					// The defaults flags set below only act below Android 8 and follow the same
					// two preferences that choose the channel id above.
					Notification notification = warnBuilder.getNotification();
					if(Build.VERSION.SDK_INT<Build.VERSION_CODES.O){
						//8.0及以上系统通道控制
						if(PreferenceStore.getInstance(this).isAlertVibration()){
							notification.defaults |= Notification.DEFAULT_VIBRATE;
						}
						if(PreferenceStore.getInstance(this).isAlertSound()){
							notification.defaults |= Notification.DEFAULT_SOUND;
						}
					}

					if (nm != null) {
						// Each warning id gets its own notification entry; if the same id arrives
						// again, it replaces the earlier entry.
						nm.notify(100000+lastWarnId,
								notification);
					}
				} else {
					try {
						if (jsonObject.has("id")) {
							lastWarnId = jsonObject.getInt("id");
						}
					} catch (JSONException e) {
						// a missing or malformed id leaves the last id unchanged
					}
				}
			}

		} catch (JSONException e2) {
			// An unparseable response is logged and dropped; lastWarnId stays as it was, so the
			// next poll sends the same LastID.
			e2.printStackTrace();
			return;
		}

	}

}
