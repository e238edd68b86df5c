package com.norvezo.bhshare.main.model.bean;

/**
 * 微信登录结果, phone 为空时需先绑定手机号; 与手机验证码登录结果同一结构
 */
public class WxLoginModel extends LoginModel {
}
