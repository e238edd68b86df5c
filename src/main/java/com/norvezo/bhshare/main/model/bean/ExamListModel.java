/*
 * Holds a reply listing classroom quizzes: a numeric status, a message and a list of entries, each
 * giving a quiz id, its subject id, a title, and start and end times kept as text.
 */
package com.norvezo.bhshare.main.model.bean;

import java.util.List;

/**
 * 课堂测验列表, data 为数组; 时间为毫秒时间戳文本, endTime 为空表示测验中
 */
public class ExamListModel {
    private int status;
    private String message;
    private List<DataBean> data;

    public int getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public List<DataBean> getData() {
        return data;
    }

    public static class DataBean {
        private String id;
        private String subjectId;
        private String title;
        private String startTime;
        /**
         * Null or empty while the quiz is still running, so check it before parsing it as a
         * number.
         */
        private String endTime;

        public String getId() {
            return id;
        }

        public String getSubjectId() {
            return subjectId;
        }

        public String getTitle() {
            return title;
        }

        public String getStartTime() {
            return startTime;
        }

        public String getEndTime() {
            return endTime;
        }
    }
}
