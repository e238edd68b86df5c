/*
 * Mutable bean extending BaseBean that holds one message or item shown in the current class. It
 * carries ids, titles, a message type and an attached file URL and type, along with status ints
 * and two time strings. Each field has a plain getter and setter. The one piece of logic is the
 * static helper timeMinute, which turns a millisecond timestamp string into an hour-and-minute
 * label for display.
 */
package com.norvezo.bhshare.main.model.bean;

import com.norvezo.core.model.bean.BaseBean;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ClassNowDates extends BaseBean {

    private String name;
    private String shareId;
    private String classFileId;
    private String time;
    private String classId;
    private String testId;
    private String msgSubTitle;
    private String msgTitle;
    private String msgType;
    private String msgDataFileUrl;
    /**
     * Starts at 0, so an item that is never updated reads as state 0.
     */
    private int fileDownloadState = 0;
    /**
     * fileReportTime and disCussTime start as empty strings rather than null, so callers can use
     * them as strings until a setter stores null.
     */
    private String fileReportTime = "";
    private String disCussTime = "";
    /**
     * Left at the int default 0 until it is set.
     */
    private int msgDataFileType;
    private boolean isTeacherMsg;

    public String getExamNoticeModelId() {
        return examNoticeModelId;
    }

    public void setExamNoticeModelId(String examNoticeModelId) {
        this.examNoticeModelId = examNoticeModelId;
    }

    /**
     * This field is declared after its accessors; the order of fields has no effect in Java.
     */
    private  String examNoticeModelId;

    public String getName() {
        return name;
    }

    public boolean isTeacherMsg() {
        return isTeacherMsg;
    }

    /**
     * The setter drops the "is" prefix in the usual boolean-property style, while the getter keeps
     * isTeacherMsg.
     */
    public void setTeacherMsg(boolean teacherMsg) {
        isTeacherMsg = teacherMsg;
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

    public String getShareId() {
        return shareId;
    }

    public void setShareId(String shareId) {
        this.shareId = shareId;
    }

    public void setClassFileId(String classFileId) {
        this.classFileId = classFileId;
    }

    public String getClassFileId() {
        return classFileId;
    }

    public int getFileDownloadState() {
        return fileDownloadState;
    }

    public void setFileDownloadState(int fileDownloadState) {
        this.fileDownloadState = fileDownloadState;
    }

    public String getClassId() {
        return classId;
    }

    public void setClassId(String classId) {
        this.classId = classId;
    }

    public void setTestId(String testId) {
        this.testId = testId;
    }

    public String getTestId() {
        return testId;
    }

    public String getMsgSubTitle() {
        return msgSubTitle;
    }

    public String getMsgTitle() {
        return msgTitle;
    }

    public void setMsgSubTitle(String msgSubTitle) {
        this.msgSubTitle = msgSubTitle;
    }

    public void setMsgTitle(String msgTitle) {
        this.msgTitle = msgTitle;
    }

    public String getMsgType() {
        return msgType;
    }

    public void setMsgType(String msgType) {
        this.msgType = msgType;
    }

    public String getMsgDataFileUrl() {
        return msgDataFileUrl;
    }

    public void setMsgDataFileUrl(String msgDataFileUrl) {
        this.msgDataFileUrl = msgDataFileUrl;
    }

    public int getMsgDataFileType() {
        return msgDataFileType;
    }

    public void setMsgDataFileType(int msgDataFileType) {
        this.msgDataFileType = msgDataFileType;
    }

    public String getFileReportTime() {
        return fileReportTime;
    }

    public void setFileReportTime(String fileReportTime) {
        this.fileReportTime = fileReportTime;
    }

    public String getDisCussTime() {
        return disCussTime;
    }

    public void setDisCussTime(String disCussTime) {
        this.disCussTime = disCussTime;
    }

    /**
     * 毫秒时间戳转为 HH:mm
     * */
    public static String timeMinute(String time) {
        // Static, so it can be called without an instance.
        String mDateTime;
        SimpleDateFormat formatter;
        // A new formatter is built on each call because SimpleDateFormat is not safe to share
        // between threads. The pattern uses the 24-hour clock and the JVM's default time zone.
        formatter = new SimpleDateFormat("HH:mm");
        // The input must be a decimal count of milliseconds since the epoch. Long.parseLong throws
        // NumberFormatException on null, empty or non-numeric text. For example, "0" gives "00:00"
        // in UTC but "08:00" in UTC+8.
        Date date = new Date(Long.parseLong(time));
        mDateTime = formatter.format(date);
        return mDateTime;
    }


    /**
     * Left at 0 until it is set.
     */
    private int msgDataStatus; //	（课堂）答疑状态

    public int getMsgDataStatus() {
        return msgDataStatus;
    }

    public void setMsgDataStatus(int msgDataStatus) {
        this.msgDataStatus = msgDataStatus;
    }
}
