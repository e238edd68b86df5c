/*
 * Mutable bean holding group network addresses: a report time, topic, device code and two server
 * IP strings, each with a getter and setter. Every field starts as null and is stored unchecked.
 */
package com.norvezo.bhshare.main.model.bean;

public class GroupIpModel {
    private String reportTime;
    private String topic;
    /**
     * Declared with an uppercase "B", so its accessors are getBHIP101IP and setBHIP101IP.
     * ReAddCodeModel spells the same field bHIP101IP, so copying between the two classes by
     * property name will not match it.
     */
    private String BHIP101IP;
    private String deviceCode;
    private String mcuServerIP;

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public String getBHIP101IP() {
        return BHIP101IP;
    }

    public void setBHIP101IP(String BHIP101IP) {
        this.BHIP101IP = BHIP101IP;
    }

    public String getMcuServerIP() {
        return mcuServerIP;
    }

    public void setMcuServerIP(String mcuServerIP) {
        this.mcuServerIP = mcuServerIP;
    }

    public String getDeviceCode() {
        return deviceCode;
    }

    public void setDeviceCode(String deviceCode) {
        this.deviceCode = deviceCode;
    }

    public String getReportTime() {
        return reportTime;
    }

    public void setReportTime(String reportTime) {
        this.reportTime = reportTime;
    }
}
