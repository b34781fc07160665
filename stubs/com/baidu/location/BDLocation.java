/*
 * Stand-in for the Baidu location SDK (not served by any registry): a position taken from Android's
 * LocationManager. Address fields are unknown here and stay null.
 */
package com.baidu.location;

import android.location.Location;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Wraps an Android Location and type code, reading position, accuracy, speed and satellites from
 * it; address, floor and POI getters give null or false.
 */
public class BDLocation {
	private final Location location;
	private final int locType;

	BDLocation(Location location, int locType) {
		this.location = location;
		this.locType = locType;
	}

	public int getLocType() {
		return locType;
	}

	public String getTime() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(location.getTime()));
	}

	public double getLatitude() {
		return location.getLatitude();
	}

	public double getLongitude() {
		return location.getLongitude();
	}

	public double getAltitude() {
		return location.getAltitude();
	}

	public float getRadius() {
		return location.getAccuracy();
	}

	public String getFloor() {
		return null;
	}

	public float getSpeed() {
		return location.getSpeed();
	}

	public int getSatelliteNumber() {
		return (location.getExtras() == null) ? 0 : location.getExtras().getInt("satellites");
	}

	public String getAddrStr() {
		return null;
	}

	public String getProvince() {
		return null;
	}

	public String getCity() {
		return null;
	}

	public String getCityCode() {
		return null;
	}

	public String getDistrict() {
		return null;
	}

	public String getStreet() {
		return null;
	}

	public boolean hasPoi() {
		return false;
	}

	public String getPoi() {
		return null;
	}
}
