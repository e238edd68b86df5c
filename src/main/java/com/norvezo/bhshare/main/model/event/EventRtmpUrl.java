/*
 * Carries one stream URL in a plain holder that is posted between components.
 */
package com.norvezo.bhshare.main.model.event;

/**
 * 设备经 TCP 返回的推流地址 (EventBus 事件)
 */
public class EventRtmpUrl {
    private String url;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
