package com.fw.gps.axisitrack;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.fw.gps.axisitrack.activity.Login;
import com.fw.gps.server.PlatformServer;
import com.fw.gps.util.Application;
import com.fw.gps.util.PreferenceStore;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Runs the app in Robolectric against the stand-in platform server, started per test. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	protected PlatformServer server;

	@Before
	public void startServer() throws Exception {
		server = PlatformServer.start(0);
		// The app's process-wide state outlives one test in Robolectric: start each test afresh.
		setStatic(PreferenceStore.class, "instance", null);
		setStatic(Application.class, "deviceList", null);
		Application.users.clear();
		Application.usersById.clear();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	protected String address() {
		return "127.0.0.1:" + server.port();
	}

	protected static PreferenceStore prefs() {
		return PreferenceStore.getInstance(RuntimeEnvironment.getApplication());
	}

	/**
	 * Idles the main looper until the condition holds, as replies arrive from other threads. Its
	 * clock moves on with each sleep, so delayed messages come due.
	 */
	protected static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Types into Login as a person would, on the user (0) or plate (1) tab, and taps Login. */
	protected Login typeLogin(Login login, int tab, String server, String name, String pass) {
		login.getTabHost().setCurrentTab(tab);
		((EditText) login.findViewById(R.id.input_server)).setText(server);
		((EditText) login.findViewById(R.id.input_username)).setText(name);
		((EditText) login.findViewById(R.id.input_password)).setText(pass);
		login.findViewById(R.id.login_button).performClick();
		return login;
	}

	/** Signs in from the launcher and returns the screen that Login opens. */
	protected Intent signIn(int tab, String name, String pass) {
		Login login = typeLogin(Robolectric.buildActivity(Login.class).setup().get(), tab, address(), name, pass);
		waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
		return shadowOf(login).getNextStartedActivity();
	}

	protected static <T extends Activity> T start(Class<T> type, Intent intent) {
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	private static void setStatic(Class<?> type, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}
}
