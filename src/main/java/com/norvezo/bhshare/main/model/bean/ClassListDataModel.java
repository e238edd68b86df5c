/*
 * Response wrapper for a class list: status and message describe the call, and each ListBean
 * carries an id, name, userName, course name, creation time and status flag. Only getters exist,
 * so reflective deserialization fills everything, and absent parts stay null or zero.
 */
package com.norvezo.bhshare.main.model.bean;

import java.util.List;

/**
 * 我的班级列表 (getClassList)
 */
public class ClassListDataModel {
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
         * createTime 为毫秒时间戳; status 为 1 时显示遮罩
         */
        public static class ListBean {
            private String id;
            private String name;
            private String userName;
            private String courseName;
            /**
             * Kept as long because millisecond timestamps are hundreds of times larger than int's
             * maximum of 2147483647.
             */
            private long createTime;
            private int status;

            public String getId() {
                return id;
            }

            public String getName() {
                return name;
            }

            public String getUserName() {
                return userName;
            }

            public String getCourseName() {
                return courseName;
            }

            public long getCreateTime() {
                return createTime;
            }

            public int getStatus() {
                return status;
            }
        }
    }
}
