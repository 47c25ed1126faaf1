/*
 * Tests SettingRecord, which sends one of four commands (DY, HFY, SF, CF) to the device selected
 * in DeviceList. It then polls for the answer and lists each command with its result. Every test
 * signs in as the demo user and picks a device by its index in that user's list. The server gives
 * those devices different behaviours, such as answering late, refusing a write or being offline.
 * Toasts are awaited while checking that the UI thread stays responsive.
 */
package com.fw.gps.axisitrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.fw.gps.axisitrack.activity.DeviceList;
import com.fw.gps.axisitrack.activity.SettingRecord;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class SettingRecordTest extends AppTestBase {

	@Before
	public void signInAsDemo() {
		signIn(0, "demo", "demo123");
	}

	/** Selects the demo user's device at index in DeviceList and opens SettingRecord. */
	private static SettingRecord open(int index) {
		((ListView) start(DeviceList.class, null).findViewById(R.id.device_list)).performItemClick(null, index, 0);
		// The item click on DeviceList stores the selection that this newly started SettingRecord
		// reads.
		return start(SettingRecord.class, null);
	}

	/** Waits for the toast; the screen must keep answering meanwhile, also while polls wait 5 s. */
	private static void waitForToast(SettingRecord a, int text) {
		long[] last = { System.currentTimeMillis() };
		waitFor(() -> {
			// waitFor calls this check repeatedly; a gap of 4 s or more between calls means some
			// work held the main thread, for example a 5 s poll wait run on it.
			assertTrue("the UI thread was blocked", System.currentTimeMillis() - last[0] < 4000);
			last[0] = System.currentTimeMillis();
			return a.getString(text).equals(ShadowToast.getTextOfLatestToast());
		});
	}

	@Test
	public void aCommandIsSentPolledAndListedWithItsResult() {
		SettingRecord a = open(0);
		ListView list = a.findViewById(R.id.setting_list);
		// The loading dialog must close first, so the initial record load has finished before the
		// empty list is checked.
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertEquals(0, list.getAdapter().getCount());
		a.findViewById(R.id.sf_btn).performClick();
		waitForToast(a, R.string.setting_ok);
		waitFor(() -> list.getAdapter().getCount() == 1);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("SF", ((TextView) row.findViewById(R.id.command_name)).getText().toString());
		assertEquals(a.getString(R.string.setting_ok), ((TextView) row.findViewById(R.id.command_result)).getText().toString());
		assertEquals("BJ-A1234: SF OK", ((TextView) row.findViewById(R.id.command_context)).getText().toString());
	}

	@Test
	public void aDeviceThatAnswersLateIsPolledAgain() {
		SettingRecord a = open(1); // answers 8 s after the command: the first poll, at 5 s, is too early
		a.findViewById(R.id.sf_btn).performClick();
		waitForToast(a, R.string.setting_ok);
	}

	@Test
	public void buttonsFollowTheStoredFlagsInTheOrderDyHfySfCf() {
		SettingRecord a = open(1);
		assertTrue(a.findViewById(R.id.dy_btn).isEnabled());
		assertFalse(a.findViewById(R.id.hfy_btn).isEnabled());
		assertTrue(a.findViewById(R.id.sf_btn).isEnabled());
		assertFalse(a.findViewById(R.id.cf_btn).isEnabled());
		// A value with three fields instead of four leaves all four buttons disabled.
		prefs().setCommand("1-1-1");
		a = start(SettingRecord.class, null);
		for (int id : new int[] {R.id.dy_btn, R.id.hfy_btn, R.id.sf_btn, R.id.cf_btn}) {
			assertFalse(a.findViewById(id).isEnabled());
		}
	}

	@Test
	public void negativeRepliesShowTheirToasts() {
		SettingRecord a = open(1);
		a.findViewById(R.id.hfy_btn).performClick(); // disabled, but the device's flags give -3
		waitForToast(a, R.string.setting_write_error);
		// Calling onResponse directly shows the toast at once: -1 maps to socket_error and -2 to
		// service_verify_error.
		a.onResponse("SendCommandByAPP", 1, "-1");
		assertEquals(a.getString(R.string.socket_error), ShadowToast.getTextOfLatestToast());
		a.onResponse("SendCommandByAPP", 1, "-2");
		assertEquals(a.getString(R.string.service_verify_error), ShadowToast.getTextOfLatestToast());
		SettingRecord offline = open(3);
		offline.findViewById(R.id.sf_btn).performClick();
		waitForToast(offline, R.string.setting_not_support);
	}
}
