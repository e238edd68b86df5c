/*
 * Group discussion notice with a name, duration text and member ids. It has getters only, so
 * userIds is null, not empty, when absent.
 */
package com.norvezo.bhshare.main.model.bean;

import java.util.List;

/**
 * 分组讨论通知, duration 为秒数文本
 */
public class DiscussModel {
    private String name;
    private String duration;
    private List<String> userIds;

    public String getName() {
        return name;
    }

    public String getDuration() {
        return duration;
    }

    public List<String> getUserIds() {
        return userIds;
    }
}
