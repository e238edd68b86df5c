/*
 * Pairs a topic and QoS, fixed when created, with a mutable callback of this package's
 * MQTTDataCallback type. The callback stays null until setCallback is called.
 */
package com.norvezo.bhshare.utils.mqtt;

/**
 * 一条订阅: 主题、QoS 和收到消息时回调的对象
 */
public class SubInfo {
    private final String topic;
    private final int qos;
    private MQTTDataCallback callback;

    public SubInfo(String topic, int qos) {
        this.topic = topic;
        this.qos = qos;
    }

    public String getTopic() {
        return topic;
    }

    public int getQos() {
        return qos;
    }

    public MQTTDataCallback getCallback() {
        return callback;
    }

    public void setCallback(MQTTDataCallback callback) {
        this.callback = callback;
    }
}
