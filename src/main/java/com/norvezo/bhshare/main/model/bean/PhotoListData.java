/*
 * Holds a reply of slide images: a status, a message and the obj list, where each entry gives one
 * HTTP image URL, which the thumbnail strip adapter loads.
 */
package com.norvezo.bhshare.main.model.bean;

import java.util.List;

/**
 * 投屏服务返回的课件页图片, 列表在 obj 中
 */
public class PhotoListData {
    private int status;
    private String message;
    private List<ObjBean> obj;

    public int getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public List<ObjBean> getObj() {
        return obj;
    }

    public static class ObjBean {
        private String httpUrl;

        public String getHttpUrl() {
            return httpUrl;
        }
    }
}
