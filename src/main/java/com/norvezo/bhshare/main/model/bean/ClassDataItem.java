package com.norvezo.bhshare.main.model.bean;

/**
 * 课堂资料项
 */
public class ClassDataItem {
}
