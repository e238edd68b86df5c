/*
 * Names the student a teacher called on, by id and display name, with setters so the object can be
 * filled one field at a time.
 */
package com.norvezo.bhshare.main.model.bean;

/**
 * 老师提问某个学生
 */
public class GetTeacherAskModel {
    private String studentID;
    private String studentName;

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
}
