/*
 * Process-wide wrapper around the private SharedPreferences file "config", holding login, server,
 * device, map and alert settings under fixed keys. getInstance creates the single instance under a
 * lock on the first call, and later calls return it whatever context they pass. Each setter writes
 * one key with commit, which writes synchronously on the calling thread. Each getter supplies a
 * default for keys never written.
 */
package com.fw.gps.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import java.io.File;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class PreferenceStore {

	/**
	 * Guards creation so two threads calling getInstance at once still share one instance.
	 */
	private static Lock lock = new ReentrantLock();

	private static PreferenceStore instance = null;

	private SharedPreferences prefs;

	/**
	 * Built once when the class loads, from the external storage root; the folders are not created
	 * here.
	 */
	public static String avatarDir = Environment.getExternalStorageDirectory()
			+ File.separator + "AxislTrack" + File.separator + "AvatarPath";
	public static String signatureDir = Environment
			.getExternalStorageDirectory()
			+ File.separator
			+ "AxislTrack"
			+ File.separator
			+ "Signature";
	public static String signatureFileName = "signature.jpeg";

	/**
	 * Uses the application context when Application has recorded one, so the kept instance does
	 * not hold the caller's context. Application.onCreate must have run first, because
	 * Application.getInstance() is dereferenced directly.
	 */
	public PreferenceStore(Context context) {
		if (Application.getInstance().getAppContext() != null) {
			context = Application.getInstance().getAppContext();
		}
		this.prefs = context.getSharedPreferences("config",
				Context.MODE_PRIVATE);
	}

	public static PreferenceStore getInstance(Context context) {

		lock.lock();

		if (instance == null) {
			instance = new PreferenceStore(context);
		}
		lock.unlock();
		return instance;
	}

	public void setLoginType(int type) {
		// commit blocks until the write finishes, and its success result is discarded, as in every
		// setter here.
		prefs.edit().putInt("loginType", type).commit();
	}

	public void setMapType(int type) {
		prefs.edit().putInt("mapType", type).commit();
	}

	public void setSelectedDevice(int value) {
		prefs.edit().putInt("selectedDevice", value).commit();
	}

	public void setSelectedDeviceName(String value) {
		prefs.edit().putString("selectedDeviceName", value).commit();
	}

	public void setUserId(int value) {
		prefs.edit().putInt("userId", value).commit();
	}

	public void setServerPath(String server) {
		prefs.edit().putString("serverPath", server).commit();
	}

	public void setTimeZone(String value) {
		prefs.edit().putString("timeZone", value).commit();
	}

	public void setUserName(String value) {
		prefs.edit().putString("userName", value).commit();
	}

	public int getMapType() {
		return prefs.getInt("mapType", 0);
	}

	public String getAlarmSet2() {
		// This default applies until setAlarmSet2 stores a value.
		return prefs.getString("alarmset2", "0-0-0-1-1-1-1-1-1-1-1-1-1-1-1-1-1-1");
	}

	public String getMonitorPhone() {
		return prefs.getString("MonitorPhone", "");
	}

	/**
	 * Reads key "OuserId", which is separate from the "userId" key used by getUserId.
	 */
	public int getLoginUserId() {
		return prefs.getInt("OuserId", 0);
	}

	public int getSelectedDevice() {
		return prefs.getInt("selectedDevice", 0);
	}

	public int getSelectedDeviceModel() {
		return prefs.getInt("SelectedDeviceModel", 0);
	}

	public String getSelectedDeviceName() {
		return prefs.getString("selectedDeviceName", "");
	}

	/**
	 * "server" and "serverPath" are separate keys with separate setters.
	 */
	public String getServer() {
		return prefs.getString("server", "");
	}

	public String getServerPath() {
		return prefs.getString("serverPath", "");
	}

	public String getTimeZone() {
		return prefs.getString("timeZone", "");
	}

	public int getUserId() {
		return prefs.getInt("userId", 0);
	}

	public String getUserName() {
		return prefs.getString("userName", "");
	}

	public String getUserPass() {
		return prefs.getString("userPass", "");
	}

	public void setDeviceListArray(String array) {
		prefs.edit().putString("deviceListArray", array).commit();
	}

	public void setUserPass(String value) {
		prefs.edit().putString("userPass", value).commit();
	}

	public void setLoginRemember(boolean remember) {
		prefs.edit().putBoolean("loginRemember", remember).commit();
	}

	public boolean isLoginRemember() {
		return prefs.getBoolean("loginRemember", false);
	}

	public boolean isAlertSound() {
		return prefs.getBoolean("AlertSound", false);
	}

	public boolean isAlertVibration() {
		return prefs.getBoolean("AlertVibration", false);
	}

	public void setServer(String value) {
		prefs.edit().putString("server", value).commit();
	}

	public String getDeviceListArray() {
		// The "0000" default is not a JSON object, so Application.getDeviceList cannot parse it
		// and returns null until a list has been saved.
		return prefs.getString("deviceListArray", "0000");
	}

	public void setAlertSound(boolean value) {
		prefs.edit().putBoolean("AlertSound", value).commit();
	}

	public void setAlertVibration(boolean value) {
		prefs.edit().putBoolean("AlertVibration", value).commit();
	}

	public void setAlarmSet2(String value) {
		prefs.edit().putString("alarmset2", value).commit();
		
	}

	public int getLoginType() {
		return prefs.getInt("loginType", 0);
	}

	public void setLoginUserId(int value) {
		prefs.edit().putInt("OuserId", value).commit();
	}

	public void setSelectedDeviceModel(int value) {
		prefs.edit().putInt("SelectedDeviceModel", value).commit();
	}

	public void setAlarmSet(String value) {
		prefs.edit().putString("alarmset", value).commit();
	}

	public String getAlarmSet() {
		return prefs.getString("alarmset", "0000");
	}

	public void setCommand(String value) {
		prefs.edit().putString("command", value).commit();
	}

	public String getCommand() {
		return prefs.getString("command", "");
	}

	public void setMonitorPhone(String value) {
		prefs.edit().putString("MonitorPhone", value).commit();
	}

	public void setHeadPortrait(boolean value) {
		prefs.edit().putBoolean("headPortrait", value).commit();
	}

	/**
	 * Alert checks this on every poll; with the default false, no warnings are requested.
	 */
	public boolean isAlarmAlert() {
		return prefs.getBoolean("AlarmAlert", false);
	}

	public void setAlarmAlert(boolean value) {
		prefs.edit().putBoolean("AlarmAlert", value).commit();
	}

	/**
	 * Stored under key "APPqzpzkg" with default 0.
	 */
	public int getAppSetting() {
		return prefs.getInt("APPqzpzkg", 0);
	}

	public void setAppSetting(int val) {
		prefs.edit().putInt("APPqzpzkg", val).commit();
	}

}
