/*
 * Holds one barrage entry as a single name string that the constructor sets and the setter can
 * replace later.
 */
package com.norvezo.bhshare.main.model.bean;

/**
 * 弹幕
 * */
public class ClassBarrageItem {
    private String barrageName;

    public ClassBarrageItem(String barrageName) {
        this.barrageName = barrageName;
    }

    public String getBarrageName() {
        return barrageName;
    }

    public void setBarrageName(String barrageName) {
        this.barrageName = barrageName;
    }
}
