/*
 * Describes a video source the teacher shares: an id, a name, an operation code and the devices
 * that can serve it, each with a type and a stream URL. The device list starts empty rather than
 * null, so callers can iterate it without a check; setDevList stores the caller's own list, so
 * later changes to that list show up here.
 */
package com.norvezo.bhshare.main.model.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * 老师分享的视频源, opt 1 表示播放
 */
public class ShareSourceData {
    private String id;
    private String name;
    private int opt;
    private List<DevListBean> devList = new ArrayList<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getOpt() {
        return opt;
    }

    public void setOpt(int opt) {
        this.opt = opt;
    }

    public List<DevListBean> getDevList() {
        return devList;
    }

    public void setDevList(List<DevListBean> devList) {
        this.devList = devList;
    }

    /**
     * type 为源类型, url 为 RTMP 播放地址
     */
    public static class DevListBean {
        private int type;
        private String url;

        public int getType() {
            return type;
        }

        public void setType(int type) {
            this.type = type;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }
    }
}
