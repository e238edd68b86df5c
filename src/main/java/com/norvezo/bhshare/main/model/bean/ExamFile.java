package com.norvezo.bhshare.main.model.bean;

/**
 * 学生上传答案图片后的回执, 只做解析
 */
public class ExamFile {
}
