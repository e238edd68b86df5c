/*
 * Bean extending BaseBean that describes one reply or question row: a title, a type, an item
 * count, an answered flag and a title number. All values are fixed by the constructor, and there
 * are no setters, so they cannot change after construction.
 */
package com.norvezo.bhshare.main.model.bean;

import com.norvezo.core.model.bean.BaseBean;

public class ReplyDates extends BaseBean {

    private String titleStr;
    private int mType;
    private int mItemCount;
    private boolean isAns;
    private int titleNum;

    /**
     * Parameter order is titleStr, mType, mItemCount, isAns, titleNum; the three ints can be
     * swapped without a compile error.
     */
    public ReplyDates(String titleStr, int mType, int mItemCount, boolean isAns, int titleNum) {
        this.titleStr = titleStr;
        this.mType = mType;
        this.mItemCount = mItemCount;
        this.isAns = isAns;
        this.titleNum = titleNum;
    }

    public String getTitleStr() {
        return titleStr;
    }


    /**
     * The getter names keep the field prefix as getmType and getmItemCount.
     */
    public int getmType() {
        return mType;
    }


    public int getmItemCount() {
        return mItemCount;
    }


    public boolean isAns() {
        return isAns;
    }


    public int getTitleNum() {
        return titleNum;
    }

}
