// Stand-in for the Baidu map SDK's Overlay: an item on a BaiduMap until remove().
package com.baidu.mapapi.map;

public class Overlay {
	public final OverlayOptions options;
	private final BaiduMap map;

	Overlay(BaiduMap map, OverlayOptions options) {
		this.map = map;
		this.options = options;
	}

	public void remove() {
		map.getOverlays().remove(this);
	}
}
