/*
 * Stand-in for the Baidu location SDK (not served by any registry): positions come from Android's
 * LocationManager, GPS provider when the option opens GPS (locType 61), else network (locType 161).
 * start() delivers the last known position, if any, then follows updates every scanSpan ms; stop() ends it.
 */
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import java.util.ArrayList;

public class LocationClient {
	private final Context context;
	private final ArrayList<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private LocationClientOption option = new LocationClientOption();
	private LocationListener updates = null;

	public LocationClient(Context context) {
		this.context = context;
	}

	public void setAK(String accessKey) {
	}

	public void registerLocationListener(BDLocationListener listener) {
		listeners.add(listener);
	}

	public void setLocOption(LocationClientOption option) {
		this.option = option;
	}

	public void start() {
		stop();
		final String provider = option.openGps ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
		final int locType = option.openGps ? 61 : 161;
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		try {
			Location last = manager.getLastKnownLocation(provider);
			if (last != null) {
				deliver(new BDLocation(last, locType));
			}
			if (option.scanSpan >= 1000) {
				updates = new LocationListener() {
					public void onLocationChanged(Location location) {
						deliver(new BDLocation(location, locType));
					}

					public void onStatusChanged(String p, int status, Bundle extras) {
					}

					public void onProviderEnabled(String p) {
					}

					public void onProviderDisabled(String p) {
					}
				};
				manager.requestLocationUpdates(provider, option.scanSpan, 0, updates);
			}
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			// the device has no such provider
			e.printStackTrace();
		}
	}

	public void stop() {
		if (updates != null) {
			((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(updates);
			updates = null;
		}
	}

	private void deliver(BDLocation location) {
		for (BDLocationListener listener : listeners) {
			listener.onReceiveLocation(location);
		}
	}
}
