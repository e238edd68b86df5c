/*
 * Response wrapper holding status, message and a list of entries, each a sender name plus content.
 * There are no setters, so values arrive only through reflective deserialization. Any part absent
 * from the response, including data or list, stays null.
 */
package com.norvezo.bhshare.main.model.bean;

import java.util.List;

/**
 * 课堂弹幕列表; ListBean 也是 addScreenBullet 推送的消息体
 */
public class BulletModel {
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
            private String userName;
            private String content;

            public String getUserName() {
                return userName;
            }

            public String getContent() {
                return content;
            }
        }
    }
}
