/*
 * Tests Alert, the warning service, against the platform server that AppTestBase starts, signing
 * in as demo first. poll sends the broadcast the alarm would send, then waits for the notification
 * whose id is 100000 plus the warning id. The tests cover the notification title and its tap
 * intent into DeviceMessage, and the alarm being cancelled on destroy. They also cover the channel
 * chosen from the sound and vibration settings, and a reply moving the last id on while alarm
 * alerts are off and no poll is sent.
 */
package com.fw.gps.axisitrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.fw.gps.axisitrack.activity.DeviceMessage;
import com.fw.gps.axisitrack.service.Alert;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

public class AlertTest extends AppTestBase {

	private final Application app = RuntimeEnvironment.getApplication();

	private final ShadowNotificationManager notifications =
			shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

	/** Signs the demo user in and starts the service; its alarm would then poll every 20 s. */
	private Alert startAlert() {
		signIn(0, "demo", "demo123");
		// create then startCommand runs the service's start path, which schedules the alarm that
		// stoppingTheServiceCancelsItsAlarm looks for.
		return Robolectric.buildService(Alert.class).create().startCommand(0, 0).get();
	}

	/** Does what the alarm does, then waits for the warning with this id to be posted. */
	private Notification poll(int warningId) {
		app.sendBroadcast(new Intent(app.getPackageName() + ".MService"));
		// Notification ids are offset by 100000, so warning 1 is looked up as 100001.
		waitFor(() -> notifications.getNotification(100000 + warningId) != null);
		return notifications.getNotification(100000 + warningId);
	}

	@Test
	public void aPollPostsTheNextWarningWhoseTapListsThatDevicesWarnings() {
		startAlert();
		Notification n = poll(1);
		// The device name and the warning text joined with no separator.
		assertEquals("BJ-A1234Overspeed 92 km/h", n.extras.getString(Notification.EXTRA_TITLE));
		Intent tap = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(DeviceMessage.class.getName(), tap.getComponent().getClassName());
		// The warning's device id; DeviceMessage opened with it lists only that device's two
		// warnings.
		assertEquals(101, tap.getIntExtra("deviceId", 0));
		ListView list = start(DeviceMessage.class, tap).findViewById(R.id.message_list);
		waitFor(() -> list.getCount() > 0);
		assertEquals(2, list.getCount());
		assertEquals("Vibration alarm", ((Map<?, ?>) list.getItemAtPosition(0)).get("warnTxt"));
		assertEquals("Overspeed 92 km/h", ((Map<?, ?>) list.getItemAtPosition(1)).get("warnTxt"));
	}

	@Test
	public void stoppingTheServiceCancelsItsAlarm() {
		signIn(0, "demo", "demo123");
		ServiceController<Alert> alert = Robolectric.buildService(Alert.class).create().startCommand(0, 0);
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		// The alarm must exist after starting, or the null check after destroy would prove
		// nothing.
		assertNotNull(alarms.peekNextScheduledAlarm());
		alert.destroy();
		assertNull(alarms.peekNextScheduledAlarm());
	}

	@Test
	public void theChannelFollowsTheSoundAndVibrationSettings() {
		startAlert();
		boolean[][] settings = { { false, false }, { true, false }, { false, true }, { true, true } };
		String[] channels = { "Notification", "Notification_Sound", "Notification_Vibration", "Notification_Sound_Vibration" };
		// Each setting waits for a different warning id, so every poll must produce a new
		// notification instead of finding one already posted.
		int[] warnings = { 1, 2, 4, 5 };
		for (int i = 0; i < channels.length; i++) {
			prefs().setAlertSound(settings[i][0]);
			prefs().setAlertVibration(settings[i][1]);
			assertEquals(channels[i], poll(warnings[i]).getChannelId());
		}
	}

	@Test
	public void noPollGoesOutWhileAlarmAlertIsOffAndAnotherStateWithAnIdStillAdvancesLastId() {
		Alert alert = startAlert();
		prefs().setAlarmAlert(false);
		app.sendBroadcast(new Intent(app.getPackageName() + ".MService"));
		// Runs the broadcast's handlers while alarm alerts are off.
		shadowOf(Looper.getMainLooper()).idle();
		// A poll sent then would bring warning 1; after id 4 the next one brings warning 5.
		alert.onResponse("GetNewWarn", 0, "{\"state\":2002,\"id\":4}");
		prefs().setAlarmAlert(true);
		poll(5);
		// Warning 1 must never appear, since the poll asked after id 4 and brought 5.
		assertNull(notifications.getNotification(100001));
	}
}
