/*
 * Application subclass that records itself in a static instance at startup and initializes the
 * Baidu map SDK. It also holds app-wide static state: user collections, plus a device list cached
 * in memory and persisted through PreferenceStore.
 */
package com.fw.gps.util;

import android.content.Context;
import android.support.multidex.MultiDexApplication;

import com.baidu.mapapi.SDKInitializer;
import com.fw.gps.model.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Application extends MultiDexApplication{

	public static Map<Integer, User> usersById = new HashMap<Integer, User>();
	
	public static List<User> users = new ArrayList<User>();
	
	private static Application instance;

	private static JSONArray deviceList;

	private Context appContext;

	/**
	 * Restores the list from the "arr" array of the stored JSON object. If the stored text does
	 * not parse, as with the "0000" default, the error is logged, null is returned, and the next
	 * call tries again.
	 */
	public static JSONArray getDeviceList() {
		if (deviceList == null) {
			// 通过持久化存储的数据，恢复为最后获取的设备列表
			try {
				deviceList = new JSONObject(PreferenceStore.getInstance(
						instance).getDeviceListArray()).getJSONArray("arr");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return deviceList;
	}

	public static Application getInstance() {
		return instance;
	}

	/**
	 * arrayStr must be a JSON object holding the array under "arr", or getDeviceList cannot
	 * restore the list after a restart.
	 */
	public void saveDeviceList(JSONArray array, String arrayStr) {
		deviceList = array;

		PreferenceStore.getInstance(instance).setDeviceListArray(arrayStr);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		appContext = getApplicationContext();
		SDKInitializer.initialize(getApplicationContext());
	}

	public Context getAppContext() {
		return appContext;
	}
}
