/*
 * Signs in as the demo user, starts Main with the resulting Intent and checks its TabHost. It
 * expects exactly four tabs in the order Home, DeviceList, DeviceTracking, DeviceMessage. A
 * "com.fw.gps.device" broadcast should return to the first tab, and the back key should open the
 * exit dialog.
 */
package com.fw.gps.axisitrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.TabHost;

import com.fw.gps.axisitrack.activity.DeviceList;
import com.fw.gps.axisitrack.activity.DeviceMessage;
import com.fw.gps.axisitrack.activity.DeviceTracking;
import com.fw.gps.axisitrack.activity.Home;
import com.fw.gps.axisitrack.activity.Main;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class MainTest extends AppTestBase {

	@Test
	public void fourTabsTheDeviceBroadcastGoesHomeAndBackAsksBeforeExit() {
		Main main = start(Main.class, signIn(0, "demo", "demo123"));
		TabHost host = main.getTabHost();
		host.setCurrentTab(4);
		// Index 4 is past the last tab, so no tab is current and its tag is null; this caps the
		// count at four.
		assertNull(host.getCurrentTabTag());
		Class<?>[] tabs = { Home.class, DeviceList.class, DeviceTracking.class, DeviceMessage.class };
		for (int i = 0; i < tabs.length; i++) {
			host.setCurrentTab(i);
			Intent content = shadowOf(shadowOf(host).getCurrentTabSpec()).getContentAsIntent();
			assertEquals(tabs[i].getName(), content.getComponent().getClassName());
		}
		main.sendBroadcast(new Intent("com.fw.gps.device"));
		// The broadcast is delivered through the main looper, which must run before the tab change
		// is visible.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, host.getCurrentTab());
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(main.getString(R.string.dialog_exit_title), shadowOf(dialog).getMessage());
	}
}
