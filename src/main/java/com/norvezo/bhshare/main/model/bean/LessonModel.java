/*
 * Holds the reply for one lesson: a status, a message and a data block with the lesson id, class
 * id, title, teacher name and an integer screen-bullet status. Only that status has a setter, so
 * it is the one field callers can change locally after the reply is read.
 */
package com.norvezo.bhshare.main.model.bean;

/**
 * 课堂详情 (getLessonById)
 */
public class LessonModel {
    private int status;
    private String message;
    private DataBean data;

    public int getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public DataBean getData() {
        return data;
    }

    public static class DataBean {
        private String id;
        private String classId;
        private String title;
        private String teacherName;
        private int screenBulletStatus;

        public String getId() {
            return id;
        }

        public String getClassId() {
            return classId;
        }

        public String getTitle() {
            return title;
        }

        public String getTeacherName() {
            return teacherName;
        }

        public int getScreenBulletStatus() {
            return screenBulletStatus;
        }

        public void setScreenBulletStatus(int screenBulletStatus) {
            this.screenBulletStatus = screenBulletStatus;
        }
    }
}
