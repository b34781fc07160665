/*
 * Stand-in for the Baidu location SDK (not served by any registry): the options BaseActivity sets.
 * Only openGps (GPS or network provider) and scanSpan (update interval) take effect here.
 */
package com.baidu.location;

public class LocationClientOption {
	boolean openGps = false;
	int scanSpan = 0;

	public void setServiceName(String serviceName) {
	}

	public void setOpenGps(boolean openGps) {
		this.openGps = openGps;
	}

	public void setCoorType(String coorType) {
	}

	public void setAddrType(String addrType) {
	}

	public void setPriority(int priority) {
	}

	public void setProdName(String prodName) {
	}

	public void setScanSpan(int scanSpan) {
		this.scanSpan = scanSpan;
	}

	public void disableCache(boolean disable) {
	}

	public void setPoiNumber(int poiNumber) {
	}

	public void setPoiDistance(int poiDistance) {
	}

	public void setPoiExtraInfo(boolean poiExtraInfo) {
	}
}
