// Stand-in for the Baidu location SDK's LocationClient: while started, hands the phone's GPS fixes
// (Android's LocationManager, main looper, scan span as minimum time; last known fix at start)
// to the listener as they come, without converting coordinates.
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

public class LocationClient {
	private final LocationManager manager;
	private BDLocationListener listener;
	private LocationClientOption option = new LocationClientOption();
	private final LocationListener updates = l -> {
		if (listener != null) listener.onReceiveLocation(new BDLocation(l.getLatitude(), l.getLongitude(), l.getAccuracy()));
	};

	public LocationClient(Context context) {
		manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public void registerLocationListener(BDLocationListener l) {
		listener = l;
	}

	public void setLocOption(LocationClientOption o) {
		option = o;
	}

	public void start() {
		try {
			manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, option.scanSpan, 0, updates, Looper.getMainLooper());
			Location l = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if (l != null) updates.onLocationChanged(l);
		} catch (SecurityException e) {
		}
	}

	public void stop() {
		manager.removeUpdates(updates);
	}
}
