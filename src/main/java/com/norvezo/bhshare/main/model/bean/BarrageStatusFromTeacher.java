/*
 * Carries the barrage on/off flag as a plain int with a getter and a setter.
 */
package com.norvezo.bhshare.main.model.bean;

/**
 * 弹幕开关, state 1 开启 0 关闭
 */
public class BarrageStatusFromTeacher {
    private int state;

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }
}
