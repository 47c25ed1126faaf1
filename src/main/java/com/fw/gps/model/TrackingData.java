package com.fw.gps.model;

/**
 * The last position and state of a device, as GetTracking reports it.
 */
public class TrackingData {

	public int deviceId, status, locationType;

	public String name, positionTime, course, stopMinutes, statusText;

	public double latitude, longitude, speed;

	public boolean isStop;
}
