// Stand-in for the Google Maps SDK's MapFragment: no view; hands its GoogleMap to callbacks once attached.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class MapFragment extends Fragment {
	private final List<OnMapReadyCallback> waiting = new ArrayList<>();
	private GoogleMap map;

	public void getMapAsync(OnMapReadyCallback callback) {
		if (getActivity() == null) {
			waiting.add(callback);
			return;
		}
		if (map == null) map = new GoogleMap(getActivity());
		callback.onMapReady(map);
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		for (OnMapReadyCallback c : waiting) getMapAsync(c);
		waiting.clear();
	}
}
