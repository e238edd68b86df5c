/*
 * Mutable bean for one class entry that extends BaseBean. It holds five strings (classTop,
 * adminName, classTime, classId) and four ints (adminPicId, classBgDraw, classShapeFontBg,
 * classFontCor). The one constructor fills every field at once, and paired getters and setters
 * then read or replace each field on its own. There is no validation, so any field may hold null
 * or any int value.
 */
package com.norvezo.bhshare.main.model.bean;

import com.norvezo.core.model.bean.BaseBean;

public class ClassDates extends BaseBean {
    private String classTop;
    private String adminName;
    private int adminPicId;
    private String classTime;
    private int classBgDraw;
    private int classShapeFontBg;
    private int classFontCor;
    private String classId;

    /**
     * Several parameters share a type, such as the three ints classBgDraw, classShapeFontBg and
     * classFontCor in a row. Arguments passed in the wrong order therefore still compile, so
     * callers must follow this exact order: classTop, adminName, adminPicId, classTime,
     * classBgDraw, classShapeFontBg, classFontCor, classId.
     */
    public ClassDates(String classTop, String adminName, int adminPicId, String classTime,
                      int classBgDraw, int classShapeFontBg, int classFontCor, String classId) {
        this.classTop = classTop;
        this.adminName = adminName;
        this.adminPicId = adminPicId;
        this.classTime = classTime;
        this.classBgDraw = classBgDraw;
        this.classShapeFontBg = classShapeFontBg;
        this.classFontCor = classFontCor;
        // classId comes last in the argument list although it is declared last among the fields
        // too; every argument is stored as given, without copying or checking.
        this.classId = classId;
    }

    public String getClassTop() {
        return classTop;
    }

    public void setClassTop(String classTop) {
        this.classTop = classTop;
    }

    public String getAdminName() {
        return adminName;
    }

    public void setAdminName(String adminName) {
        this.adminName = adminName;
    }

    public int getAdminPicId() {
        return adminPicId;
    }

    public void setAdminPicId(int adminPicId) {
        this.adminPicId = adminPicId;
    }

    public String getClassTime() {
        return classTime;
    }

    public void setClassTime(String classTime) {
        this.classTime = classTime;
    }

    public int getClassBgDraw() {
        return classBgDraw;
    }

    public void setClassBgDraw(int classBgDraw) {
        this.classBgDraw = classBgDraw;
    }

    public int getClassShapeFontBg() {
        return classShapeFontBg;
    }

    public void setClassShapeFontBg(int classShapeFontBg) {
        this.classShapeFontBg = classShapeFontBg;
    }

    public int getClassFontCor() {
        return classFontCor;
    }

    public void setClassFontCor(int classFontCor) {
        this.classFontCor = classFontCor;
    }

    public String getClassId() {
        return classId;
    }

    public void setClassId(String classId) {
        this.classId = classId;
    }
}
