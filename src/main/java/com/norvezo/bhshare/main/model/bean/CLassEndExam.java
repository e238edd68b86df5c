/*
 * Message about ending a test. id and opt can be read and written, while classId can only be set
 * and is never read back in this class.
 */
package com.norvezo.bhshare.main.model.bean;

/**
 * 结束测验, opt 1 为结束, 其它为取消
 */
public class CLassEndExam {
    private String id;
    private int opt;
    private String classId;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getOpt() {
        return opt;
    }

    public void setOpt(int opt) {
        this.opt = opt;
    }

    public void setClassId(String classId) {
        this.classId = classId;
    }
}
