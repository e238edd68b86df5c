/*
 * WeChat application id used by WXEntryActivity to create its IWXAPI.
 */
package com.norvezo.bhshare.wxapi;

public class WxConfig {
    public final static String WX_APPID = "YOUR_WX_APP_ID";
}
