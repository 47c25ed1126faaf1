// Stand-in for the Google Maps SDK's GoogleMap: only the my-location layer, fed by Android's
// LocationManager GPS fixes (main looper; last known fix when turned on). Draws nothing. Like the
// SDK, turning the layer on without a location permission throws SecurityException.
package com.google.android.gms.maps;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

public class GoogleMap {
	private final Context context;
	private final LocationManager manager;
	private OnMyLocationChangeListener listener;
	private final LocationListener updates = l -> {
		if (listener != null) listener.onMyLocationChange(l);
	};

	GoogleMap(Context context) {
		this.context = context;
		manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public interface OnMyLocationChangeListener {
		void onMyLocationChange(Location location);
	}

	public void setOnMyLocationChangeListener(OnMyLocationChangeListener l) {
		listener = l;
	}

	public void setMyLocationEnabled(boolean on) {
		if (on && context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
				&& context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			throw new SecurityException("my location needs ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION");
		}
		try {
			if (!on) {
				manager.removeUpdates(updates);
				return;
			}
			manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, updates, Looper.getMainLooper());
			Location l = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if (l != null) updates.onLocationChanged(l);
		} catch (SecurityException e) {
		}
	}
}
