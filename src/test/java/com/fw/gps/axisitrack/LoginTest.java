/*
 * Drives the Login screen under Robolectric against the test server of AppTestBase, for both
 * sign-in kinds: type 0 with a user name and type 1 with a plate. Each test fills the form through
 * typeLogin or signIn and waits with waitFor where the reply arrives asynchronously. It then
 * checks the started activity, the toast, or what was written to prefs() and Application's device
 * list. Input checks and the remember box need no reply, and stopping the server covers the
 * unreachable case.
 */
package com.fw.gps.axisitrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;

import com.fw.gps.axisitrack.activity.Home;
import com.fw.gps.axisitrack.activity.Login;
import com.fw.gps.axisitrack.activity.Main;
import com.fw.gps.util.Application;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends AppTestBase {

	@Test
	public void userSignInStoresTheUserAndItsDevicesThenOpensMain() {
		// signIn yields the Intent the screen started next, so its component tells which screen a
		// sign-in leads to.
		Intent next = signIn(0, "demo", "demo123");
		assertEquals(Main.class.getName(), next.getComponent().getClassName());
		assertEquals(address(), prefs().getServer());
		assertEquals("http://" + address() + "/api", prefs().getServerPath());
		assertEquals(3, prefs().getUserId());
		assertEquals("8:00", prefs().getTimeZone());
		assertTrue(prefs().isAlarmAlert());
		assertTrue(prefs().isAlertSound());
		assertFalse(prefs().isAlertVibration());
		assertEquals(1, prefs().getAppSetting());
		// The demo user owns four devices; the first, 101 with plate BJ-A1234, becomes the
		// selected one together with its command flags.
		assertEquals(4, Application.getDeviceList().length());
		assertEquals(101, prefs().getSelectedDevice());
		assertEquals("BJ-A1234", prefs().getSelectedDeviceName());
		assertEquals("1-1-1-1", prefs().getCommand());
	}

	@Test
	public void userWithoutDevicesOpensMainWithNoDeviceSelected() {
		Intent next = signIn(0, "empty", "empty123");
		assertEquals(Main.class.getName(), next.getComponent().getClassName());
		assertEquals(0, Application.getDeviceList().length());
		// With an empty device list the selection stays 0 rather than pointing at a device.
		assertEquals(0, prefs().getSelectedDevice());
	}

	@Test
	public void plateSignInStoresTheDeviceThenOpensHome() {
		Intent next = signIn(1, "SH-B5678", "5678");
		assertEquals(Home.class.getName(), next.getComponent().getClassName());
		assertEquals(1, prefs().getLoginType());
		assertEquals(102, prefs().getSelectedDevice());
		assertEquals("SH-B5678", prefs().getSelectedDeviceName());
		assertEquals("1-0-1-0", prefs().getCommand());
		assertEquals(2, prefs().getSelectedDeviceModel());
		// A plate sign-in selects the device directly and leaves the user id at 0.
		assertEquals(0, prefs().getUserId());
	}

	@Test
	public void wrongPasswordsShowTheirToastAndOpenNothing() {
		Login login = typeLogin(Robolectric.buildActivity(Login.class).setup().get(), 0, address(), "demo", "nope");
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(login.getString(R.string.toast_username_error), ShadowToast.getTextOfLatestToast());
		// The toast is reset so that the second waitFor waits for the plate error rather than
		// returning at once on the user-name toast still recorded.
		ShadowToast.reset();
		typeLogin(login, 1, address(), "SH-B5678", "nope");
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(login.getString(R.string.toast_plate_error), ShadowToast.getTextOfLatestToast());
		// Neither failure starts an activity.
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void emptyFieldsShowTheirToastAndSendNothing() {
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		// These checks run without waitFor: the toast is already shown when typeLogin returns, so
		// validation happens before any request, and a server field of only a space counts as
		// empty.
		typeLogin(login, 0, " ", "demo", "demo123");
		assertEquals(login.getString(R.string.toast_input_server), ShadowToast.getTextOfLatestToast());
		typeLogin(login, 0, address(), "", "demo123");
		assertEquals(login.getString(R.string.toast_input_username), ShadowToast.getTextOfLatestToast());
		typeLogin(login, 1, address(), "", "5678");
		assertEquals(login.getString(R.string.toast_input_devicename), ShadowToast.getTextOfLatestToast());
		typeLogin(login, 1, address(), "SH-B5678", "");
		assertEquals(login.getString(R.string.toast_input_password), ShadowToast.getTextOfLatestToast());
		// No attempt got as far as storing a server address.
		assertEquals("", prefs().getServer());
	}

	@Test
	public void rememberKeepsNameAndPasswordForTheNextStartAndUncheckedClearsThem() {
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		((CheckBox) login.findViewById(R.id.login_remember)).setChecked(true);
		typeLogin(login, 0, address(), "demo", "demo123");
		// getNextStartedActivity consumes the started intent; the second run uses
		// peekNextStartedActivity, which leaves it in place.
		waitFor(() -> shadowOf(login).getNextStartedActivity() != null);
		Login again = Robolectric.buildActivity(Login.class).setup().get();
		assertEquals(address(), ((EditText) again.findViewById(R.id.input_server)).getText().toString());
		assertEquals("demo", ((EditText) again.findViewById(R.id.input_username)).getText().toString());
		assertEquals("demo123", ((EditText) again.findViewById(R.id.input_password)).getText().toString());
		((CheckBox) again.findViewById(R.id.login_remember)).setChecked(false);
		typeLogin(again, 0, address(), "demo", "demo123");
		waitFor(() -> shadowOf(again).peekNextStartedActivity() != null);
		// Signing in with the box unchecked clears both stored credentials.
		assertEquals("", prefs().getUserName());
		assertEquals("", prefs().getUserPass());
	}

	@Test
	public void anAddressWhereNoServerAnswersShowsConnectError() {
		// The address is read before the server stops, so the login targets the same address with
		// nothing answering there.
		String address = address();
		server.stop();
		Login login = typeLogin(Robolectric.buildActivity(Login.class).setup().get(), 0, address, "demo", "demo123");
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(login.getString(R.string.connect_error), ShadowToast.getTextOfLatestToast());
	}
}
