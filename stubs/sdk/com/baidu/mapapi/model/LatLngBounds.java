// Stand-in for the Baidu map SDK's LatLngBounds: the box around the included points.
package com.baidu.mapapi.model;

public class LatLngBounds {
	public final LatLng northeast, southwest;

	public LatLngBounds(LatLng northeast, LatLng southwest) {
		this.northeast = northeast;
		this.southwest = southwest;
	}

	public static class Builder {
		private double n = -90, e = -180, s = 90, w = 180;
		private boolean any;

		public Builder include(LatLng p) {
			any = true;
			n = Math.max(n, p.latitude);
			s = Math.min(s, p.latitude);
			e = Math.max(e, p.longitude);
			w = Math.min(w, p.longitude);
			return this;
		}

		// Without any point both corners are null.
		public LatLngBounds build() {
			return any ? new LatLngBounds(new LatLng(n, e), new LatLng(s, w)) : new LatLngBounds(null, null);
		}
	}
}
