// Stand-in for the Baidu map SDK's MapViewLayoutParams: a MapView child's place on the map (kept only).
package com.baidu.mapapi.map;

import android.widget.FrameLayout;

import com.baidu.mapapi.model.LatLng;

/**
 * Builder sets fields on one params object, and build() returns that same object.
 */
public class MapViewLayoutParams extends FrameLayout.LayoutParams {
	public enum ELayoutMode { mapMode, absoluteMode }

	public LatLng position;
	public int alignX, alignY, yOffset;
	public ELayoutMode layoutMode = ELayoutMode.absoluteMode;

	MapViewLayoutParams() {
		super(WRAP_CONTENT, WRAP_CONTENT);
	}

	public static class Builder {
		private final MapViewLayoutParams p = new MapViewLayoutParams();

		public Builder position(LatLng position) {
			p.position = position;
			return this;
		}

		public Builder align(int x, int y) {
			p.alignX = x;
			p.alignY = y;
			return this;
		}

		public Builder yOffset(int y) {
			p.yOffset = y;
			return this;
		}

		public Builder layoutMode(ELayoutMode mode) {
			p.layoutMode = mode;
			return this;
		}

		public MapViewLayoutParams build() {
			return p;
		}
	}
}
