/*
 * Shows the names from Application's cached device list and, on a tap, stores that device's id,
 * name, command string and model in PreferenceStore, then broadcasts com.fw.gps.device. onCreate
 * builds the adapter over an empty list, and onResume refills it each time the screen returns.
 * This keeps the rows in the same order as the cached JSON array, which onItemClick indexes by
 * position.
 */
package com.fw.gps.axisitrack.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.fw.gps.axisitrack.R;
import com.fw.gps.util.Application;
import com.fw.gps.util.PreferenceStore;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The cached devices of the current user by name. A tap makes that device the selected one and
 * tells Main, which switches to the Home tab.
 */
public class DeviceList extends Activity implements AdapterView.OnItemClickListener {

	/**
	 * Backed by a list that onResume clears and refills; its positions match the cached JSON array
	 * one to one.
	 */
	private ArrayAdapter<String> adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.device_list);
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
		ListView listView = findViewById(R.id.device_list);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The list may have changed since the last visit: UserList loads another user's devices.
		List<String> names = new ArrayList<String>();
		JSONArray devices = Application.getDeviceList();
		// A null cache gives an empty list instead of an error.
		for (int i = 0; devices != null && i < devices.length(); i++) {
			// optString turns a device without a name into an empty row.
			names.add(devices.optJSONObject(i).optString("name"));
		}
		adapter.clear();
		adapter.addAll(names);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		try {
			// The position indexes the cached array directly, which is right only while the cache
			// is unchanged since onResume filled the adapter.
			JSONObject item = Application.getDeviceList().getJSONObject(position);
			PreferenceStore.getInstance(this).setSelectedDevice(item.getInt("id"));
			PreferenceStore.getInstance(this).setSelectedDeviceName(item.getString("name"));
			// getString throws on a missing sendCommand, so such a device keeps the id and name
			// already stored, and the model and broadcast are skipped; model uses optInt and falls
			// back to 0.
			PreferenceStore.getInstance(this).setCommand(item.getString("sendCommand"));
			PreferenceStore.getInstance(this).setSelectedDeviceModel(item.optInt("model"));
			// Sent only after every value is stored, so a receiver reads the new selection.
			sendBroadcast(new Intent("com.fw.gps.device"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
