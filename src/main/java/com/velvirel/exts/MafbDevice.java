/*
 * Holds a device name and an address as two strings that the constructor sets once; the class
 * offers only getters, so neither value changes afterwards.
 */
package com.velvirel.exts;

/**
 * 蓝牙设备：名称与地址。
 */
public class MafbDevice {
  private String deviceName;
  private String address;

  public MafbDevice(String deviceName, String address) {
    this.deviceName = deviceName;
    this.address = address;
  }

  public String getDeviceName() {
    return deviceName;
  }

  public String getAddress() {
    return address;
  }
}
