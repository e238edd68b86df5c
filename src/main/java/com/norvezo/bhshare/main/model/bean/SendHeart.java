/*
 * Holds a message a student sends to the teacher: the topic, the student's id and name, the text
 * and a report time kept as text. Every field has a matching getter and setter, which a bean
 * serializer needs in order to both write and read each property.
 */
package com.norvezo.bhshare.main.model.bean;

/**
 * 学生发给老师的心声, 用 fastjson 序列化后发布
 */
public class SendHeart {
    private String topic;
    private String studentID;
    private String studentName;
    private String message;
    private String reportTime;

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public String getStudentID() {
        return studentID;
    }

    public void setStudentID(String studentID) {
        this.studentID = studentID;
    }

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

    public String getReportTime() {
        return reportTime;
    }

    public void setReportTime(String reportTime) {
        this.reportTime = reportTime;
    }
}
