/*
 * Tests DeviceTracking for the demo user's devices against the platform server. It checks the
 * marker, info window and address for a selected device, the status words and stop time, and the
 * mode button cycling the map target with the phone's own location. It also checks refresh for an
 * offline device and the zoom and satellite controls. Each test picks a device in DeviceList, as a
 * user would, then builds the tracking activity and waits until the address no longer ends with
 * wait_for_update. The controller is kept so the next track call and the After method can pause
 * and destroy the previous activity.
 */
package com.fw.gps.axisitrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MapViewLayoutParams;
import com.baidu.mapapi.model.LatLng;
import com.fw.gps.axisitrack.activity.DeviceList;
import com.fw.gps.axisitrack.activity.DeviceTracking;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class DeviceTrackingTest extends AppTestBase {

	/**
	 * Null until the first track call; every test calls track, so stopTracking finds it set.
	 */
	private ActivityController<DeviceTracking> controller;

	@Before
	public void signInAsDemo() {
		signIn(0, "demo", "demo123");
	}

	@After
	public void stopTracking() {
		controller.pause().destroy();
	}

	/** Selects the demo user's device at index in DeviceList, opens tracking, waits for the address. */
	private DeviceTracking track(int index) {
		// Only one DeviceTracking is left live at a time.
		if (controller != null) controller.pause().destroy();
		((ListView) start(DeviceList.class, null).findViewById(R.id.device_list)).performItemClick(null, index, 0);
		controller = Robolectric.buildActivity(DeviceTracking.class).setup();
		DeviceTracking a = controller.get();
		// The address line ends with wait_for_update until the address reply arrives, so this
		// waits out the network round trips.
		waitFor(() -> !text(a, R.id.text_address).endsWith(a.getString(R.string.wait_for_update)));
		return a;
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private static String text(DeviceTracking a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	@Test
	public void showsTheSelectedDeviceWithItsInfoAndAddress() {
		DeviceTracking a = track(0);
		MapView map = a.findViewById(R.id.map_view);
		// The map's first child is the marker and the second the info window; these tests rely on
		// that order.
		ImageView marker = (ImageView) map.getChildAt(0);
		assertEquals(R.drawable.move_e, shadowOf(marker.getDrawable()).getCreatedFromResId());
		assertEquals(39.9087, ((MapViewLayoutParams) marker.getLayoutParams()).position.latitude, 0);
		assertEquals("BJ-A1234 GPS Moving \n2024-05-20 09:15:30\nSpeed:42.5Km/h  Direction:East", text(map.getChildAt(1), R.id.text_info));
		assertEquals("BJ-A1234:Tiananmen Square, Dongcheng, Beijing", text(a, R.id.text_address));
		// The countdown is refresh_countdown with #n replaced by a number, so #n becomes \d+ in
		// the pattern.
		assertTrue(text(a, R.id.text_countdown).matches(a.getString(R.string.refresh_countdown).replace("#n", "\\d+")));
	}

	@Test
	public void statusWordsAndStopTimeInDaysHoursAndMinutes() {
		MapView map = track(1).findViewById(R.id.map_view);
		String d = map.getContext().getString(R.string.days), h = map.getContext().getString(R.string.hours), m = map.getContext().getString(R.string.mins);
		// Reads as 1 day, 1 hour, 0 minutes: a zero minutes part is still shown.
		assertEquals("SH-B5678 LBS Alarm SOS\n2024-05-20 08:40:00\nSpeed:0.0Km/h  Direction:Southwest\nStopped for:1" + d + "1" + h + "0" + m, text(map.getChildAt(1), R.id.text_info));
		map = track(2).findViewById(R.id.map_view);
		assertTrue(text(map.getChildAt(1), R.id.text_info).startsWith("B-EU 900 WIFI Stopped Parked\n"));
		// Under a day there is no days part, only 1 hour 35 minutes.
		assertTrue(text(map.getChildAt(1), R.id.text_info).endsWith("\nStopped for:1" + h + "35" + m));
	}

	@Test
	public void modeButtonCyclesFitPhoneDeviceWithRouteAndDistanceOnceBothPositionsAreKnown() {
		// Granted first so DeviceTracking can follow the phone's location.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		DeviceTracking a = track(0);
		BaiduMap map = ((MapView) a.findViewById(R.id.map_view)).getMap();
		// Before any phone fix the distance row is hidden and no route overlay exists.
		assertEquals(View.GONE, a.findViewById(R.id.layout_distance).getVisibility());
		assertTrue(map.getOverlays().isEmpty());
		phoneAt(39.9055, 116.3976);
		phoneAt(39.9055, 116.3976);
		// One overlay, the route, once both the device and the phone positions are known.
		assertEquals(1, map.getOverlays().size());
		// From the device at 39.9087, 116.3975 to the phone at 39.9055, 116.3976: 0.0032 degrees
		// of latitude at about 111 km per degree is about 355 m.
		assertEquals("Distance 355m", text(a, R.id.text_distance));
		View mode = a.findViewById(R.id.button_mode);
		// The first click centres on the phone while the button shows mode_device, and later phone
		// fixes move the target with it.
		click(mode);
		assertEquals(R.drawable.mode_device, shadowOf(mode.getBackground()).getCreatedFromResId());
		assertTarget(39.9055, 116.3976, map);
		phoneAt(39.93, 116.4);
		assertTarget(39.93, 116.4, map);
		// About 2.4 km to 39.93, 116.4, shown in whole kilometres as 2km.
		assertEquals("Distance 2km", text(a, R.id.text_distance));
		click(mode);
		assertEquals(R.drawable.mode_device_tracking, shadowOf(mode.getBackground()).getCreatedFromResId());
		assertTarget(39.9087, 116.3975, map);
		click(mode);
		assertEquals(R.drawable.mode_fit, shadowOf(mode.getBackground()).getCreatedFromResId());
		// In fit mode the target is the midpoint of the device and the last phone position.
		assertTarget((39.9087 + 39.93) / 2, (116.3975 + 116.4) / 2, map);
	}

	private static long fixes;

	private static void phoneAt(double lat, double lng) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		// Elapsed time steps 10 s per fix, kept in a static field, so each simulated fix is newer
		// than the last.
		l.setElapsedRealtimeNanos(fixes += 10_000_000_000L);
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
		idle();
	}

	private static void click(View v) {
		v.performClick();
		idle();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void assertTarget(double lat, double lng, BaiduMap map) {
		LatLng t = map.getMapStatus().target;
		assertEquals(lat, t.latitude, 1e-9);
		assertEquals(lng, t.longitude, 1e-9);
	}

	@Test
	public void refreshAlsoSendsCrAndAnOfflineDeviceShowsItsToast() {
		DeviceTracking a = track(3);
		// Refresh also sends cr; device 3 is offline, so its reply brings the error_device_offline
		// toast.
		a.findViewById(R.id.button_refresh).performClick();
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(a.getString(R.string.error_device_offline), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void zoomButtonsDisableAtTheMapsLimitsAndTheBoxShowsSatellite() {
		DeviceTracking a = track(0);
		((CheckBox) a.findViewById(R.id.checkbox_satellite)).setChecked(true);
		assertEquals(BaiduMap.MAP_TYPE_SATELLITE, ((MapView) a.findViewById(R.id.map_view)).getMap().getMapType());
		View in = a.findViewById(R.id.button_zoom_in), out = a.findViewById(R.id.button_zoom_out);
		// 20 clicks reach the map's zoom limit from the starting level, which disables zoom in.
		for (int i = 0; i < 20; i++) in.performClick();
		assertFalse(in.isEnabled());
		out.performClick();
		// One step back from the limit enables zoom in again.
		assertTrue(in.isEnabled());
		for (int i = 0; i < 20; i++) out.performClick();
		assertFalse(out.isEnabled());
	}
}
