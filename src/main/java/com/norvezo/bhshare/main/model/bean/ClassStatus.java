/*
 * Per-class record of a lesson. It holds the lesson's id, state, report time, course name,
 * teacherName and a fast-answer count, plus the files, tests, barrages and hearts received during
 * it. The lists start empty, so a freshly built instance never returns null from their getters. A
 * setter or parsed data can still put null there.
 */
package com.norvezo.bhshare.main.model.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * 课堂状态 (state 1 上课, 0 下课) 及本节课收到的资料、测验、弹幕、心声;
 * 整个列表用 fastjson 存取, 所以每个属性都有 getter 和 setter
 */
public class ClassStatus {
    private String classID;
    private int state;
    private String reportTime;
    private String courseName;
    private String teacherName;
    /**
     * A plain counter that is set from outside; nothing in this class increments it.
     */
    private int fastAnswerCount;
    /**
     * The getters hand out these live lists, so adding to a returned list changes this status
     * directly, with no setter call needed.
     */
    private List<ClassSendDataFile.FileListBean> fileList = new ArrayList<>();
    private List<ExamQus> examList = new ArrayList<>();
    private List<SendBarrage> barrageList = new ArrayList<>();
    private List<SendHeart> heartList = new ArrayList<>();

    public String getClassID() {
        return classID;
    }

    public void setClassID(String classID) {
        this.classID = classID;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public String getReportTime() {
        return reportTime;
    }

    public void setReportTime(String reportTime) {
        this.reportTime = reportTime;
    }

    public String getCourseName() {
        return courseName;
    }

    public void setCourseName(String courseName) {
        this.courseName = courseName;
    }

    public String getTeacherName() {
        return teacherName;
    }

    public void setTeacherName(String teacherName) {
        this.teacherName = teacherName;
    }

    public int getFastAnswerCount() {
        return fastAnswerCount;
    }

    public void setFastAnswerCount(int fastAnswerCount) {
        this.fastAnswerCount = fastAnswerCount;
    }

    public List<ClassSendDataFile.FileListBean> getFileList() {
        return fileList;
    }

    /**
     * Replaces the list reference rather than copying it, so the caller's list becomes the one
     * that later getters return.
     */
    public void setFileList(List<ClassSendDataFile.FileListBean> fileList) {
        this.fileList = fileList;
    }

    public List<ExamQus> getExamList() {
        return examList;
    }

    public void setExamList(List<ExamQus> examList) {
        this.examList = examList;
    }

    public List<SendBarrage> getBarrageList() {
        return barrageList;
    }

    public void setBarrageList(List<SendBarrage> barrageList) {
        this.barrageList = barrageList;
    }

    public List<SendHeart> getHeartList() {
        return heartList;
    }

    public void setHeartList(List<SendHeart> heartList) {
        this.heartList = heartList;
    }
}
