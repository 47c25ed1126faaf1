// Stand-in for the Baidu map SDK's BaiduMap: keeps status, map type, my-location data and overlays; draws nothing.
package com.baidu.mapapi.map;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class BaiduMap {
	public static final int MAP_TYPE_NORMAL = 1, MAP_TYPE_SATELLITE = 2;
	private MapStatus status = new MapStatus(new LatLng(39.915, 116.404), 12);
	private OnMapStatusChangeListener listener;
	private int mapType = MAP_TYPE_NORMAL;
	private boolean myLocationEnabled;
	private MyLocationData locationData;
	private final List<Overlay> overlays = new ArrayList<>();

	public interface OnMapStatusChangeListener {
		void onMapStatusChangeStart(MapStatus status);

		void onMapStatusChangeStart(MapStatus status, int reason);

		void onMapStatusChange(MapStatus status);

		void onMapStatusChangeFinish(MapStatus status);
	}

	public void setOnMapStatusChangeListener(OnMapStatusChangeListener l) {
		listener = l;
	}

	public MapStatus getMapStatus() {
		return status;
	}

	public float getMinZoomLevel() {
		return 4;
	}

	public float getMaxZoomLevel() {
		return 21;
	}

	// Zoom is held within the levels. The listener hears only real changes, so a listener that
	// re-centres on the same point ends there. It hears them after the call
	// returns (posted to the main thread), not from inside setMapStatus.
	public void setMapStatus(MapStatusUpdate u) {
		LatLng t = u.target == null ? status.target : u.target;
		float z = Float.isNaN(u.zoom) ? status.zoom : Math.max(getMinZoomLevel(), Math.min(getMaxZoomLevel(), u.zoom));
		if (t.latitude == status.target.latitude && t.longitude == status.target.longitude && z == status.zoom) return;
		final MapStatus s = status = new MapStatus(t, z);
		new Handler(Looper.getMainLooper()).post(() -> {
			if (listener != null) {
				listener.onMapStatusChangeStart(s);
				listener.onMapStatusChange(s);
				listener.onMapStatusChangeFinish(s);
			}
		});
	}

	public int getMapType() {
		return mapType;
	}

	public void setMapType(int type) {
		mapType = type;
	}

	public void setMyLocationEnabled(boolean on) {
		myLocationEnabled = on;
	}

	public void setMyLocationData(MyLocationData data) {
		locationData = data;
	}

	public Overlay addOverlay(OverlayOptions options) {
		Overlay o = new Overlay(this, options);
		overlays.add(o);
		return o;
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}
}
