/*
 * Formats a count of seconds as HH:MM:SS, so 3725 gives 01:02:05; hours are not wrapped, so 90000
 * gives 25:00:00.
 */
package com.norvezo.bhshare.utils;

public class TimerUtil {

    /**
     * 参数为秒的转化,返回时分秒
     */
    public static String getFormatHMS(long second) {
        int ss = (int) (second % 60);           // 剩余秒
        int mm = (int) (second / 60 % 60);          // 剩余分
        int hh = (int) (second / 60 / 60);          // 剩余小时
        return String.format("%02d:%02d:%02d", hh, mm, ss);
    }
}
