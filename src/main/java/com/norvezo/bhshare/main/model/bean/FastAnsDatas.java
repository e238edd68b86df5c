/*
 * Carries one race-to-answer message, whose integer state tells whether racing has begun.
 */
package com.norvezo.bhshare.main.model.bean;

/**
 * 抢答消息, state 1 表示开始抢答
 */
public class FastAnsDatas {
    private int state;

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }
}
