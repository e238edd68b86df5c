/*
 * Bean for one file-sharing report: who shared (userId, userName), when (shareTime as a long,
 * reportTime as a string), the classId, topic and id, and a list of FileListBean entries. Each
 * entry holds a file's name, URL, extension, local path and report time. Its getType turns the
 * stored extension into a numeric category that callers can branch on. Nested entries are reached
 * only through getFileList, and the list is stored as given.
 */
package com.norvezo.bhshare.main.model.bean;

import java.util.List;

public class ClassSendDataFile {
    private String userId;
    private String userName;
    /**
     * Stored as a long number, whereas reportTime below is kept as a string.
     */
    private long shareTime;
    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public long getShareTime() {
        return shareTime;
    }

    public void setShareTime(long shareTime) {
        this.shareTime = shareTime;
    }
    private String classId;
    public void setClassId(String classId){
        this.classId = classId;
    }
    public String getClassId(){
        return classId;
    }
    private String topic;

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    private String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    private String reportTime;
    /**
     * May be null until setFileList is called; no empty list is created by default.
     */
    private List<FileListBean> fileList;

    public String getReportTime() {
        return reportTime;
    }

    public void setReportTime(String reportTime) {
        this.reportTime = reportTime;
    }

    public List<FileListBean> getFileList() {
        return fileList;
    }

    public void setFileList(List<FileListBean> fileList) {
        this.fileList = fileList;
    }

    /**
     * Static nested class, so entries can be created without an outer ClassSendDataFile instance.
     */
    public static class FileListBean {
        private String fileName;
        private String httpUrl;
        private String fileType;
        private String fileReportTime;
        private String id;
        /**
         * Kept apart from httpUrl. Nothing in this class fills it, so it stays null until
         * setLocalFilePath is called.
         */
        private String localFilePath;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public void setLocalFilePath(String localPath){
            this.localFilePath = localPath;
            }
            public String getLocalFilePath(){
            return localFilePath;
        }

        public String getFileName() {
            return fileName;
        }

        public void setFileName(String name) {
            this.fileName = name;
        }

        /**
         * The accessor pair getUrl/setUrl reads and writes the field httpUrl.
         */
        public String getUrl() {
            return httpUrl;
        }

        public void setUrl(String url) {
            this.httpUrl = url;
        }

        public String getFileType() {
            return fileType;
        }

        /**
         * 按扩展名分类：0图片 1视频 2ppt 3word 4excel 5pdf，其它按0处理
         * */
        public int getType() {
            // A switch on a String compares with equals, so matching is exact and case-sensitive:
            // ".JPG" or "jpg" without a dot falls to the default and returns 0. If fileType is
            // null, the switch throws NullPointerException. For example, ".pptx" returns 2 and
            // ".mkv" returns 1. Unknown extensions also return 0, so callers cannot tell them
            // apart from images.
            switch (fileType) {
                case ".bmp":
                case ".gif":
                case ".jpeg":
                case ".jpg":
                case ".tiff":
                case ".psd":
                case ".png":
                case ".svg":
                    return 0;

                case ".mpg":
                case ".mpeg":
                case ".rmvb":
                case ".rm":
                case ".mov":
                case ".wmv":
                case ".asf":
                case ".dat":
                case ".mp4":
                case ".ts":
                case ".mkv":
                case ".flv":
                case ".f4v":
                case ".3gp":
                case ".vob":
                case ".webm":
                    return 1;

                case ".ppt":
                case ".pptx":
                    return 2;

                case ".doc":
                case ".docx":
                    return 3;

                case ".xls":
                case ".xlsx":
                    return 4;
                case ".pdf":
                    return 5;
                default:
                    return 0;
            }
        }

        /**
         * Stores the raw extension string that getFileType returns and that getType maps to a
         * category; it is not an int type code.
         */
        public void setType(String type) {
            this.fileType = type;
        }

        public String getFileReportTime() {
            return fileReportTime;
        }

        public void setFileReportTime(String fileReportTime) {
            this.fileReportTime = fileReportTime;
        }
    }
}
