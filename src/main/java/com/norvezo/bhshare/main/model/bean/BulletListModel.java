/*
 * Response wrapper for a barrage list: status and message describe the call, and data.list holds
 * the entries. It has only getters, so its fields are set only by reflective deserialization, and
 * data or list stays null when the response lacks it.
 */
package com.norvezo.bhshare.main.model.bean;

import java.util.List;

/**
 * 课堂报告中的弹幕列表, time 为毫秒时间戳文本
 */
public class BulletListModel {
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

        public static class ListBean {
            private String time;
            private String content;

            public String getTime() {
                return time;
            }

            public String getContent() {
                return content;
            }
        }
    }
}
