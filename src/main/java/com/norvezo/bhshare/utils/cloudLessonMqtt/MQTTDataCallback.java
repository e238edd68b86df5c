/*
 * Holds a code, which MQTTClient.subscribe sets to the topic and uses as its map key, and keeps
 * only the latest content passed to returnData, ignoring its topic argument.
 */
package com.norvezo.bhshare.utils.cloudLessonMqtt;

import java.io.Serializable;

public class MQTTDataCallback implements Serializable {
    private String code;
    private String mMsgContent;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void returnData(String topic, String msgContent) {
        this.mMsgContent = msgContent;
    }
}
