/*
 * Keeps meeting state shared across the app in one lazily created instance: the current meeting
 * IP, control port, RTMP address, device name, and a map of groups keyed by IP. Callers read and
 * write the plain fields through getters and setters. setGroupData merges each incoming group into
 * the map and then hands the whole map to the registered callback.
 */
package com.norvezo.bhshare.utils;

import com.norvezo.bhshare.main.model.bean.Group;
import com.norvezo.core.interf.DataCallback;

import java.util.HashMap;
import java.util.Map;

/**
 * 全局数据
 */

public class GlobalData {
    //单例
    private static volatile GlobalData instanse = null;

    //分组数据变化回调
    private DataCallback<Map<String, Group>> groupDataCallback;

    private String currentIP;//当前会议IP
    private int currentControlPort;//当前会议端口
    private String rtmpUrl;//当前会议rtmp地址
    private Map<String, Group> groupMap = new HashMap<>();

    /**
     * Double-checked locking: volatile on the field lets other threads see a fully built instance
     * without taking the lock.
     */
    public static GlobalData me() {
        if (instanse == null) {
            synchronized (GlobalData.class) {
                if (instanse == null) {
                    instanse = new GlobalData();
                }
            }
        }
        return instanse;
    }


    private GlobalData() {
    }


    private String deviceName;//设备名称

    /**
     * Returns the live map itself, so changes made through it are shared.
     */
    public Map<String, Group> getGroupMap() {
        return groupMap;
    }

    /**
     * Clears in place, so references already obtained from getGroupMap also become empty.
     */
    public void releaseGroupMap() {
        groupMap.clear();
    }


    public void setGroupData(Group group) {
        // An unknown IP stores the given object; a known IP keeps the stored object and copies in
        // only the device name.
        if (!groupMap.containsKey(group.getIp())) {
            groupMap.put(group.getIp(), group);
        } else {
            Group group1 = groupMap.get(group.getIp());
            group1.setDeviceName(group.getDeviceName());
            groupMap.put(group.getIp(), group1);
        }
        // Fires after every call, even when only the name changed; no-op until a callback is set.
        if (groupDataCallback != null) {
            groupDataCallback.returnData(groupMap);
        }
    }

    public void setGroupDataCallback(DataCallback<Map<String, Group>> groupDataCallback) {
        this.groupDataCallback = groupDataCallback;
    }

    public String getCurrentIP() {
        return currentIP;
    }

    public void setCurrentIP(String currentIP) {
        this.currentIP = currentIP;
    }

    public int getCurrentControlPort() {
        return currentControlPort;
    }

    public void setCurrentControlPort(int currentControlPort) {
        this.currentControlPort = currentControlPort;
    }

    public String getRtmpUrl() {
        return rtmpUrl;
    }

    public void setRtmpUrl(String rtmpUrl) {
        this.rtmpUrl = rtmpUrl;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }
}
