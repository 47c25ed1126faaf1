/*
 * Fetches the warning list with one GetWarnList call and shows each warning as a two-line row of
 * text and time. onCreate builds a SimpleAdapter over the warnings field and sends the request.
 * onResponse runs on the main thread through ServerRequest and appends rows to that same list,
 * then notifies the adapter. A state other than 0 shows the main_fail toast and adds nothing.
 */
package com.fw.gps.axisitrack.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.fw.gps.axisitrack.R;
import com.fw.gps.util.PreferenceStore;
import com.fw.gps.util.ServerRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The warnings of the device given as the "deviceId" extra, or else of every device of the signed-in
 * user or device, one page, a row each with the text and the time.
 */
public class DeviceMessage extends Activity implements ServerRequest.ResponseListener {

	/**
	 * Shared by the adapter and onResponse: rows are added in place, so the adapter sees them
	 * without being rebuilt.
	 */
	private List<Map<String, String>> warnings = new ArrayList<Map<String, String>>();

	private SimpleAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.device_message);
		adapter = new SimpleAdapter(this, warnings, android.R.layout.simple_list_item_2,
				new String[] { "warnTxt", "warnTime" }, new int[] { android.R.id.text1, android.R.id.text2 });
		((ListView) findViewById(R.id.message_list)).setAdapter(adapter);

		// Request code 0 with a progress dialog; onResponse gets the code back but does not check
		// it.
		ServerRequest request = new ServerRequest(this, 0, true, "GetWarnList");
		HashMap<String, Object> params = new HashMap<String, Object>();
		// Login type 0 asks by user id; any other type by the signed-in device.
		if (PreferenceStore.getInstance(this).getLoginType() == 0) {
			params.put("ID", PreferenceStore.getInstance(this).getUserId());
		} else {
			params.put("ID", PreferenceStore.getInstance(this).getSelectedDevice());
		}
		params.put("TypeID", PreferenceStore.getInstance(this).getLoginType());
		// 0 when no deviceId extra is given; HomeTest shows that this lists the warnings of all
		// the user's devices.
		params.put("DeviceID", getIntent().getIntExtra("deviceId", 0));
		params.put("TimeZones", PreferenceStore.getInstance(this).getTimeZone());
		// The current locale's language code, for example en.
		params.put("Language", getResources().getConfiguration().locale.getLanguage());
		request.setResponseListener(this);
		request.sendRequest(params);
	}

	@Override
	public void onResponse(String method, int requestCode, String result) {
		try {
			JSONObject object = new JSONObject(result);
			if (object.getInt("state") != 0) {
				Toast.makeText(this, R.string.main_fail, Toast.LENGTH_LONG).show();
				return;
			}
			JSONArray arr = object.getJSONArray("arr");
			// Rows keep the server's order and are appended, so a second reply would add to the
			// list, not replace it.
			for (int i = 0; i < arr.length(); i++) {
				Map<String, String> row = new HashMap<String, String>();
				// getString throws on a row lacking warnTxt or warnTime, ending the loop; rows
				// added before it stay in the list, but notifyDataSetChanged is then not called.
				row.put("warnTxt", arr.getJSONObject(i).getString("warnTxt"));
				row.put("warnTime", arr.getJSONObject(i).getString("warnTime"));
				warnings.add(row);
			}
			adapter.notifyDataSetChanged();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
