/*
 * Latitude/longitude box whose constructor sorts two corners into min and max edges, so corner
 * order does not matter.
 */
package com.fw.gps.util;

public class Bounds {

	public double minLng, maxLat, maxLng, minLat;

	public Bounds(double lat1, double lng1, double lat2, double lng2) {
		minLng = Math.min(lng1, lng2);
		maxLat = Math.max(lat1, lat2);
		maxLng = Math.max(lng1, lng2);
		minLat = Math.min(lat1, lat2);
	}

}
