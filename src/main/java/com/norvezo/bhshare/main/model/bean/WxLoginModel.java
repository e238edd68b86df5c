package com.norvezo.bhshare.main.model.bean;

/**
 * 微信登录结果, phone 为空时需先绑定手机号
 */
public class WxLoginModel {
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
        private String phone;
        private String nickname;
        private int role;

        public String getId() {
            return id;
        }

        public String getPhone() {
            return phone;
        }

        public String getNickname() {
            return nickname;
        }

        public int getRole() {
            return role;
        }
    }
}
