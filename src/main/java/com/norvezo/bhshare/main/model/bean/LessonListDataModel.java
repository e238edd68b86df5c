/*
 * Holds the reply listing one class's lessons: a status, a message and a data block whose list has
 * one entry per lesson, with ids, a title, a status code and start and end times. Nothing here
 * filters by status, so hiding lessons by status is left to the code that shows the list.
 */
package com.norvezo.bhshare.main.model.bean;

import java.util.List;

/**
 * 班级的课堂列表 (getLessonListByClassId)
 */
public class LessonListDataModel {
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
        private List<ListBean> list;

        public List<ListBean> getList() {
            return list;
        }

        /**
         * status 1 上课中, 2 已结束 (0 和 3 不在列表中显示); 时间为毫秒时间戳
         */
        public static class ListBean {
            private String id;
            private String classId;
            private String title;
            private int status;
            /**
             * Kept as long because millisecond timestamps overflow an int.
             */
            private long startTime;
            private long endTime;

            public String getId() {
                return id;
            }

            public String getClassId() {
                return classId;
            }

            public String getTitle() {
                return title;
            }

            public int getStatus() {
                return status;
            }

            public long getStartTime() {
                return startTime;
            }

            public long getEndTime() {
                return endTime;
            }
        }
    }
}
