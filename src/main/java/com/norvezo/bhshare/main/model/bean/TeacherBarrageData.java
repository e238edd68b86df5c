/*
 * Holds one received bullet comment, the sender's name and the text; its fields match SendBarrage,
 * so the same JSON shape fits either class.
 */
package com.norvezo.bhshare.main.model.bean;

/**
 * 收到的弹幕消息
 */
public class TeacherBarrageData {
    private String studentName;
    private String message;

    public String getStudentName() {
        return studentName;
    }

    public void setStudentName(String studentName) {
        this.studentName = studentName;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
