/*
 * Holds a page-conversion reply whose outer object exposes only a status and a message; each
 * nested image item holds one file URL.
 */
package com.norvezo.bhshare.main.model.bean;

/**
 * 课件转图片; 只用到状态和图片项的地址
 */
public class PPTToPicModel {
    private int status;
    private String message;

    public int getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public static class DataBean {
        public static class ImageListBean {
            private String fileUrl;

            public String getFileUrl() {
                return fileUrl;
            }
        }
    }
}
