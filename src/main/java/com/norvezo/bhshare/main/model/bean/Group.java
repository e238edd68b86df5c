/*
 * Pairs a device's address with a display name; neither equals nor hashCode is overridden, so
 * collections compare instances by identity, not by ip.
 */
package com.norvezo.bhshare.main.model.bean;

/**
 * 局域网内的设备, 以 ip 区分
 */
public class Group {
    private String ip;
    private String deviceName;

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }
}
