/*
 * Mutable bean with the same address fields as GroupIpModel (report time, topic, device code and
 * two server IPs) plus a msgId. Each field has a getter and setter, starts as null and is stored
 * unchecked.
 */
package com.norvezo.bhshare.main.model.bean;

public class ReAddCodeModel {
    private String reportTime;
    private String topic;
    /**
     * Declared with a lowercase "b", so its accessors are getbHIP101IP and setbHIP101IP. This
     * differs from GroupIpModel's BHIP101IP.
     */
    private String bHIP101IP;
    private String deviceCode;
    private String mcuServerIP;
    /**
     * msgId is the only field this class has that GroupIpModel lacks.
     */
    private String msgId;

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public String getMsgId() {
        return msgId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public String getbHIP101IP() {
        return bHIP101IP;
    }

    public void setbHIP101IP(String bHIP101IP) {
        this.bHIP101IP = bHIP101IP;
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
