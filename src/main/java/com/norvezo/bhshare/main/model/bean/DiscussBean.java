/*
 * Discussion name and time text, both readable and settable, with no parsing or checks on either
 * value.
 */
package com.norvezo.bhshare.main.model.bean;

/**
 * 讨论消息, time 为讨论时长文本
 */
public class DiscussBean {
    private String name;
    private String time;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }
}
