// Stand-in for the Baidu map SDK's MapStatus: the map's centre, zoom and the box it shows.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;

public class MapStatus {
	public final LatLng target;
	public final float zoom;
	// target +- 180 / 2^zoom degrees both ways.
	public final LatLngBounds bound;

	MapStatus(LatLng target, float zoom) {
		this.target = target;
		this.zoom = zoom;
		double d = 180 / Math.pow(2, zoom);
		bound = target == null ? null : new LatLngBounds(new LatLng(target.latitude + d, target.longitude + d),
				new LatLng(target.latitude - d, target.longitude - d));
	}

	// What is not set keeps the map's current value when applied.
	public static class Builder {
		private LatLng target;
		private float zoom = Float.NaN;

		public Builder target(LatLng target) {
			this.target = target;
			return this;
		}

		public Builder zoom(float zoom) {
			this.zoom = zoom;
			return this;
		}

		public MapStatus build() {
			return new MapStatus(target, zoom);
		}
	}
}
