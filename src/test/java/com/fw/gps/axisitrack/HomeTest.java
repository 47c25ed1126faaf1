/*
 * Tests screens reached after signing in against the platform server. It checks Home starting
 * Alert and routing each button, and DeviceList showing the cached devices and storing a tapped
 * one. It also checks DeviceMessage listing all of a user's warnings when no deviceId is given,
 * and showing main_fail when the server refuses. Each screen is built directly with start, and the
 * results are read from PreferenceStore and Robolectric's shadows.
 */
package com.fw.gps.axisitrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.fw.gps.axisitrack.activity.DeviceList;
import com.fw.gps.axisitrack.activity.DeviceMessage;
import com.fw.gps.axisitrack.activity.DeviceTracking;
import com.fw.gps.axisitrack.activity.Home;
import com.fw.gps.axisitrack.activity.Photograph;
import com.fw.gps.axisitrack.activity.SettingRecord;
import com.fw.gps.axisitrack.activity.Signature;
import com.fw.gps.axisitrack.activity.UserInfo;
import com.fw.gps.axisitrack.activity.UserList;
import com.fw.gps.axisitrack.service.Alert;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class HomeTest extends AppTestBase {

	@Test
	public void homeStartsTheAlertServiceAndEachButtonOpensItsScreen() {
		// Plate login on tab 1; signIn returns the intent that Login started, and Home is built
		// from it.
		Home home = start(Home.class, signIn(1, "SH-B5678", "5678"));
		// The start from Home's onCreate is the next service recorded by the shadow application.
		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(Alert.class.getName(), service.getComponent().getClassName());
		int[] buttons = { R.id.button_tracking, R.id.button_photograph, R.id.button_signature,
				R.id.button_setting_record, R.id.button_user_info, R.id.button_user_list };
		Class<?>[] screens = { DeviceTracking.class, Photograph.class, Signature.class,
				SettingRecord.class, UserInfo.class, UserList.class };
		// getNextStartedActivity consumes each intent, so every click is checked against its own
		// start.
		for (int i = 0; i < buttons.length; i++) {
			home.findViewById(buttons[i]).performClick();
			assertEquals(screens[i].getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void deviceListShowsTheCachedDevicesAndATapSelectsOneAndTellsMain() {
		signIn(0, "demo", "demo123");
		ListView list = start(DeviceList.class, new Intent()).findViewById(R.id.device_list);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getCount(); i++) {
			names.add((String) list.getItemAtPosition(i));
		}
		// Names in the cached array's order, the same order DeviceTrackingTest uses as indices.
		assertEquals(Arrays.asList("BJ-A1234", "SH-B5678", "B-EU 900", "P-FR 777"), names);
		// Index 1, SH-B5678, whose record gives id 102, command 1-0-1-0 and model 2.
		shadowOf(list).performItemClick(1);
		assertEquals(102, prefs().getSelectedDevice());
		assertEquals("SH-B5678", prefs().getSelectedDeviceName());
		assertEquals("1-0-1-0", prefs().getCommand());
		assertEquals(2, prefs().getSelectedDeviceModel());
		// Matches any broadcast sent during the test with the device action.
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
				.anyMatch(sent -> "com.fw.gps.device".equals(sent.getAction())));
	}

	@Test
	public void deviceMessageWithoutADeviceListsAllTheUsersWarningsWithTextAndTime() {
		signIn(0, "demo", "demo123");
		// An empty intent gives deviceId 0, the case for all devices.
		ListView list = start(DeviceMessage.class, new Intent()).findViewById(R.id.message_list);
		waitFor(() -> list.getCount() > 0);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			rows.add(((TextView) row.findViewById(android.R.id.text1)).getText() + " @ "
					+ ((TextView) row.findViewById(android.R.id.text2)).getText());
		}
		// Five rows in the server's order, which is not sorted by time.
		assertEquals(Arrays.asList("Vibration alarm @ 2024-05-20 09:10:27", "Power cut @ 2024-05-17 18:29:45",
				"Low battery @ 2024-05-20 02:10:00", "SOS alarm @ 2024-05-20 08:35:40",
				"Overspeed 92 km/h @ 2024-05-20 08:01:12"), rows);
	}

	@Test
	public void deviceMessageShowsMainFailWhenTheServerRefuses() {
		// No sign-in: only the server path and user id 99 are set, and the server refuses that
		// user with a nonzero state.
		prefs().setServerPath("http://" + address() + "/api");
		prefs().setUserId(99);
		DeviceMessage message = start(DeviceMessage.class, new Intent());
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(message.getString(R.string.main_fail), ShadowToast.getTextOfLatestToast());
		// The failing reply adds no rows.
		assertEquals(0, ((ListView) message.findViewById(R.id.message_list)).getCount());
	}
}
