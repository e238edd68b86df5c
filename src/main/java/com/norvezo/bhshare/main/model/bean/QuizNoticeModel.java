/*
 * Carries one questioning notice with its id, its type and status codes and the list of
 * responders, each an id and a display name. The responder list is not initialised here, so it is
 * null unless the message supplied one.
 */
package com.norvezo.bhshare.main.model.bean;

import java.util.List;

/**
 * 提问通知: type 1 指定提问, 2 随机点名, 3 抢答; status 1 开始, 2 结束
 */
public class QuizNoticeModel {
    private String id;
    private int type;
    private int status;
    private List<ResponserListBean> responserList;

    public String getId() {
        return id;
    }

    public int getType() {
        return type;
    }

    public int getStatus() {
        return status;
    }

    public List<ResponserListBean> getResponserList() {
        return responserList;
    }

    public static class ResponserListBean {
        private String userId;
        private String userName;

        public String getUserId() {
            return userId;
        }

        public String getUserName() {
            return userName;
        }
    }
}
