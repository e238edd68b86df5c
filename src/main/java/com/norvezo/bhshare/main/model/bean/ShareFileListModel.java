/*
 * Holds the reply listing files shared in a lesson: a status, a message and a data block whose
 * list holds groups, each with its own file list. Every file gives an id, a name, an HTTP URL and
 * a report time as text. Reaching a file takes two nested lists, so a flat view must walk each
 * group's fileList in turn, and neither list is initialised here.
 */
package com.norvezo.bhshare.main.model.bean;

import java.util.List;

/**
 * 课堂分享的文件列表
 */
public class ShareFileListModel {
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
            private List<FileListBean> fileList;

            public List<FileListBean> getFileList() {
                return fileList;
            }

            public static class FileListBean {
                private String id;
                private String filename;
                private String httpUrl;
                private String fileReportTime;

                public String getId() {
                    return id;
                }

                public String getFilename() {
                    return filename;
                }

                public String getHttpUrl() {
                    return httpUrl;
                }

                public String getFileReportTime() {
                    return fileReportTime;
                }
            }
        }
    }
}
