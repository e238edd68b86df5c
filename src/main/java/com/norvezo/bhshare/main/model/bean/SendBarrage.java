/*
 * Holds one bullet comment a student sends, made of the sender's name and the text, with setters
 * so it can be filled before sending.
 */
package com.norvezo.bhshare.main.model.bean;

/**
 * 学生发出的弹幕
 */
public class SendBarrage {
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
