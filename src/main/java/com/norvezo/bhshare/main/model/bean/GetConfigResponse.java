/*
 * Holds the configuration reply: a status, a message and a data block whose only value is the MQTT
 * connection URL, read through getters only.
 */
package com.norvezo.bhshare.main.model.bean;

/**
 * 系统配置, mqttTCPUrl 形如 tcp://host:port?...
 */
public class GetConfigResponse {
    private int status;
    private String message;
    private DataBean data;

    public int getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public DataBean getData() {
        return data;
    }

    public static class DataBean {
        private String mqttTCPUrl;

        public String getMqttTCPUrl() {
            return mqttTCPUrl;
        }
    }
}
