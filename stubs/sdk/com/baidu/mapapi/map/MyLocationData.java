// Stand-in for the Baidu map SDK's MyLocationData: the phone's position shown on the map.
package com.baidu.mapapi.map;

public class MyLocationData {
	public double latitude, longitude;
	public float accuracy, direction;

	public static class Builder {
		private final MyLocationData d = new MyLocationData();

		public Builder accuracy(float accuracy) {
			d.accuracy = accuracy;
			return this;
		}

		public Builder direction(float direction) {
			d.direction = direction;
			return this;
		}

		public Builder latitude(double latitude) {
			d.latitude = latitude;
			return this;
		}

		public Builder longitude(double longitude) {
			d.longitude = longitude;
			return this;
		}

		public MyLocationData build() {
			return d;
		}
	}
}
