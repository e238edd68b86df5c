/*
 * Attendance message whose state can be read and set; classId has a setter only.
 */
package com.norvezo.bhshare.main.model.bean;

/**
 * 考勤消息, state 1 表示开始考勤
 */
public class ClassCheckIn {
    private String classId;
    private int state;

    public void setClassId(String classId) {
        this.classId = classId;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }
}
