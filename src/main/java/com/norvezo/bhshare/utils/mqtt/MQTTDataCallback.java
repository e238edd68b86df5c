/*
 * Subscription callback: MQTTClient sets its code to the topic, and returnData by default just
 * keeps the latest payload.
 */
package com.norvezo.bhshare.utils.mqtt;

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
        mMsgContent = msgContent;
    }
}
