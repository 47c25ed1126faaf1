/*
 * Shows the profile of the stored current user. onCreate sends a GetUserInfo request, and
 * onResponse fills six text views or shows a failure message.
 */
package com.fw.gps.axisitrack.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.gps.axisitrack.R;
import com.fw.gps.util.PreferenceStore;
import com.fw.gps.util.ServerRequest;
import com.fw.gps.util.ServerRequest.ResponseListener;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo extends Activity implements ResponseListener{
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.user_info);
		findViewById(R.id.back).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		// The stored time zone is sent along with the user id, and the reply arrives in onResponse.
		ServerRequest request = new ServerRequest(this, 1,
				(String) getResources().getText(R.string.loading), "GetUserInfo");
		HashMap<String, Object> paramMap = new HashMap<String, Object>();
		paramMap.put("UserID", PreferenceStore.getInstance(this).getUserId());
		paramMap.put("TimeZones", PreferenceStore.getInstance(this).getTimeZone());
		
		request.setResponseListener(this);
		request.sendRequest(paramMap);
	}

	@Override
	public void onResponse(String method, int requestCode, String response) {
		try {
			JSONObject data = new JSONObject(response);
			// A reply with no state key throws here and reaches the catch, as does a reply that is
			// not JSON.
			int state = data.getInt("state");
			// State 0 fills the six profile fields in order. If a key is missing, getString
			// throws, the fields after it keep their layout text, and the failure is shown.
			if(state==0){
				TextView textView = findViewById(R.id.info_name);
				textView.setText(data.getString("name"));
				textView = findViewById(R.id.info_login_name);
				textView.setText(data.getString("loginName"));
				textView = findViewById(R.id.info_contact);
				textView.setText(data.getString("contact"));
				textView = findViewById(R.id.info_phone);
				textView.setText(data.getString("phone"));
				textView = findViewById(R.id.info_email);
				textView.setText(data.getString("email"));
				textView = findViewById(R.id.info_address);
				textView.setText(data.getString("address"));
				
				
			}
			else{
				// A nonzero state leaves all six fields at their layout text.
				Toast.makeText(this, R.string.user_info_failed, 3000).show();
			}
		} catch (JSONException e) {
			e.printStackTrace();
			// This is the same message as for a nonzero state, so the two failures look alike to
			// the user.
			Toast.makeText(this, R.string.user_info_failed, 3000).show();
		}
	}



}
