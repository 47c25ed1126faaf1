// Stand-in for the Baidu map SDK's MapStatusUpdateFactory.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;

public class MapStatusUpdateFactory {
	public static MapStatusUpdate newMapStatus(MapStatus s) {
		return new MapStatusUpdate(s.target, s.zoom);
	}

	public static MapStatusUpdate zoomTo(float zoom) {
		return new MapStatusUpdate(null, zoom);
	}

	// Centres on the box at the largest whole zoom at which the map shows it, target +- 180 / 2^zoom
	// degrees both ways; an empty box changes nothing.
	public static MapStatusUpdate newLatLngBounds(LatLngBounds b) {
		LatLng ne = b.northeast, sw = b.southwest;
		if (ne == null) return new MapStatusUpdate(null, Float.NaN);
		double span = Math.max(ne.latitude - sw.latitude, ne.longitude - sw.longitude);
		return new MapStatusUpdate(new LatLng((ne.latitude + sw.latitude) / 2, (ne.longitude + sw.longitude) / 2),
				(float) Math.floor(Math.log(360 / span) / Math.log(2)));
	}
}
