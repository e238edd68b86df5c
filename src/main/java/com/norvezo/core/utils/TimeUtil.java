/*
 * Formats and parses times using patterns held in the Time enum. Most methods build a formatter by
 * casting the default-locale date instance to SimpleDateFormat and applying the enum's pattern, so
 * text such as weekday names follows the device locale. getSpecifiedDayBefore and
 * getSpecifiedDayAfter instead use a Chinese-locale formatter fixed to yyyy-MM-dd. Month and day
 * offsets are added to a Calendar set to now or to a given millisecond value. The getThe* readers
 * format the current time with a one-field pattern and parse the text back to an int.
 */
package com.norvezo.core.utils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 时间工具
 */
public class TimeUtil {
    /**
     * 时间格式
     */
    public enum Time {

        /**
         * Each constant wraps a SimpleDateFormat pattern read by the methods below; a $ in a name
         * marks the space between the date and time parts, e.g. YYYY_MM_DD$HHMM is "yyyy-MM-dd
         * HH:mm".
         */
        MM("MM"), YYYYMM("yyyyMM"), YYYY_MM("yyyy-MM"), YYYYDIANMM("yyyy.MM"),
        YYYY("yyyy"), YYYY_MM_DD("yyyy-MM-dd"), YYYYDIANMMDIANDD("yyyy.MM.dd"),
        YYYY_MM_DD_CN("yyyy年MM月dd日"), MM_DD_CN("MM月dd日"),MM_DD("MM-dd"), M_D_CN("M月d日"),
        YYYY_M_CN("yyyy年M月"),YYYY_MM_DD$HHMM("yyyy-MM-dd HH:mm"),
        YYYY_MM_DD$HHMMSS("yyyy-MM-dd HH:mm:ss"),HHMMSS("HH:mm:ss"),MM_DD$HH_MM("MM-dd HH:mm"),
        YY__MM__DD("yyyy/MM/dd"),HHMM("HH:mm"),YYYYMMDD("yyyyMMdd"),
        M("M"),HH("HH"),MINUTE("m"),D("d"),
        NULL(null);

        private String value;

        Time(String value) {
            this.value = value;
        }
    }


    /**
     * 获取上个月
     *
     * @param time        输出格式
     * @param beforeMonth 往前几个月
     * @return
     */
    public static String getLastMonthTime(Time time, int beforeMonth) {
        //获取当前时间对象
        Calendar calendar = Calendar.getInstance();
        //加上beforeMonth个月
        calendar.add(Calendar.MONTH, beforeMonth);
        //返回格式化的时间
        final SimpleDateFormat sdf = (SimpleDateFormat) DateFormat.getDateInstance();
        // beforeMonth is added, so it must be negative to go back. Calendar clamps the day to the
        // target month's length, so -1 from day 31 of a month whose previous month has 30 days
        // gives day 30.
        sdf.applyPattern(time.value);
        return sdf.format(calendar.getTimeInMillis());
    }
    /**
     * 获取上个月
     *
     * @param seletTime     需要计算的时间
     * @param time       输出格式
     * @param beforeMonth 往前几个月
     * @return
     */
    public static String getLastMonthTime(long seletTime,Time time, int  beforeMonth) {
        //获取当前时间对象
        Calendar calendar = Calendar.getInstance();
        //将以选择时间设置为基准时间
        calendar.setTimeInMillis(seletTime);
        //加上beforeMonth个月
        calendar.add(Calendar.MONTH, beforeMonth);
        //返回格式化的时间
        final SimpleDateFormat sdf = (SimpleDateFormat) DateFormat.getDateInstance();
        // Same month arithmetic as above, but it starts from seletTime milliseconds instead of
        // now.
        sdf.applyPattern(time.value);
        return sdf.format(calendar.getTimeInMillis());
    }
    /**
     * 默认获取前一天
     *
     * @param time      输出格式
     * @param beforeDay 减去的天数
     */
    public static String getLastDayTime(Time time, int beforeDay) {
        //获取当前时间对象
        Calendar calendar = Calendar.getInstance();
        //减去n天
        calendar.add(Calendar.DATE, beforeDay);
        //返回格式化的时间
        final SimpleDateFormat sdf = (SimpleDateFormat) DateFormat.getDateInstance();
        // beforeDay is added, not subtracted: -1 gives yesterday and 1 gives tomorrow, and
        // Calendar.add carries across month and year ends.
        sdf.applyPattern(time.value);
        return sdf.format(calendar.getTimeInMillis());
    }

    /**
     * 默认获取前一天
     *
     * @param time      输出格式
     * @param beforeDay 减去的天数
     */
    public static String getLastDayTime(long seletTime,Time time, int beforeDay) {
        //获取当前时间对象
        Calendar calendar = Calendar.getInstance();
        //将以选择时间设置为基准时间
        calendar.setTimeInMillis(seletTime);
        //减去n天
        calendar.add(Calendar.DATE, beforeDay);
        //返回格式化的时间
        final SimpleDateFormat sdf = (SimpleDateFormat) DateFormat.getDateInstance();
        // Same day arithmetic as above, but it starts from seletTime milliseconds.
        sdf.applyPattern(time.value);
        return sdf.format(calendar.getTimeInMillis());
    }

    /**
     * 获取当前时间
     *
     * @param time 输出格式
     */
    public static String getCurrentTime(Time time) {
        //返回格式化的时间
        final SimpleDateFormat sdf = (SimpleDateFormat) DateFormat.getDateInstance();
        sdf.applyPattern(time.value);
        return sdf.format(System.currentTimeMillis());
    }

    /**
     * 获取某个时间
     *
     * @param haomiaozhi 毫秒
     * @param time       输出格式
     */
    public static String getTheTime(long haomiaozhi, Time time) {
        //返回格式化的时间
        final SimpleDateFormat sdf = (SimpleDateFormat) DateFormat.getDateInstance();
        sdf.applyPattern(time.value);
        // haomiaozhi is epoch milliseconds; DateFormat.format(Object) accepts a Number and treats
        // it as milliseconds.
        return sdf.format(haomiaozhi);
    }

    /**
     * 获取某个时间
     *
     * @param theTiem         当前时间
     * @param currentFormat   格式
     * @param resultFormatter 返回结果格式
     */
    public static String getTheTime(String theTiem, Time currentFormat, Time resultFormatter) {
        // Converts between formats by parsing to milliseconds first; toHaomiaozhi turns an
        // unparseable input into 0, so the result is then the epoch instant formatted in the local
        // time zone.
        return getTheTime(toHaomiaozhi(theTiem, currentFormat), resultFormatter);
    }

    /**
     * 获取某天以前的日期
     *
     * @param dateStr
     * @return
     */
    public static String getSpecifiedDayBefore(String dateStr) {
        Calendar c = Calendar.getInstance();
        Date date = null;
        try {
            date = new SimpleDateFormat(Time.YYYY_MM_DD.value, Locale.CHINESE).parse(dateStr);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        c.setTime(date);
        int day = c.get(Calendar.DATE);
        // The lenient Calendar rolls over, so day 1 becomes 0, which is the last day of the
        // previous month.
        c.set(Calendar.DATE, day - 1);

        String dayBefore = new SimpleDateFormat(Time.YYYY_MM_DD.value, Locale.CHINESE).format(c.getTime());
        return dayBefore;
    }

    /**
     * 获取某天以后的日期
     *
     * @param dateStr
     */
    public static String getSpecifiedDayAfter(String dateStr) {
        Calendar c = Calendar.getInstance();
        Date date = null;
        try {
            date = new SimpleDateFormat(Time.YYYY_MM_DD.value, Locale.CHINESE).parse(dateStr);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        c.setTime(date);
        int day = c.get(Calendar.DATE);
        // Going past the month's end rolls into the next month, e.g. day 31 of a 31-day month
        // becomes day 1 of the next.
        c.set(Calendar.DATE, day + 1);

        String dayAfter = new SimpleDateFormat(Time.YYYY_MM_DD.value, Locale.CHINESE).format(c.getTime());
        return dayAfter;
    }

    /**
     * 获取星期中文
     *
     * @return
     */
    public static String getWeekOfDate() {
        final String[] weekDaysName = {"星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六"};

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so subtracting 1 indexes the array
        // starting at 星期日.
        return weekDaysName[calendar.get(Calendar.DAY_OF_WEEK) - 1];
    }

    /**
     * 天数差
     *
     * @param d1
     * @param d2
     * @return
     */
    public static int getDayDifference(long d1, long d2) {
        int n = 0;
        try {
            // Whole hours first, then whole days, and integer division truncates toward zero: 47
            // hours gives 1 day, and a d2 earlier than d1 gives a negative count.
            long between = (d2 - d1) / 3600000;// 毫秒转换成小时
            // The String round trips do not change the value; a day count beyond int range makes
            // parseInt throw, and the catch leaves the result at 0.
            int day1 = Integer.parseInt(String.valueOf(between / 24));// 一天有24个小时
            String position = String.valueOf(day1);
            n = Integer.parseInt(position);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return n;
    }

    /**
     * 根据毫秒获取星期
     *
     * @param haomiaozhi 毫秒
     * @return
     */
    public static String getWeek(long haomiaozhi) {
        final SimpleDateFormat sdf = (SimpleDateFormat) DateFormat.getDateInstance();
        // EEEE yields the full weekday name in the device locale.
        sdf.applyPattern("EEEE");
        return sdf.format(haomiaozhi);
    }

    /**
     * 根据毫秒获取星期
     *
     * @param haomiaozhi 毫秒
     * @return
     */
    public static String getWeek1(long haomiaozhi) {
        final SimpleDateFormat sdf = (SimpleDateFormat) DateFormat.getDateInstance();
        sdf.applyPattern("EEEE");
        // substring(2) drops the first two characters, so a Chinese-locale "星期一" becomes "周一";
        // other locales give other text.
        return "周" + sdf.format(haomiaozhi).substring(2);
    }

    /**
     * 将String 转换为haomiaozhi
     */
    public static long toHaomiaozhi(String tiem, Time time) {
        final SimpleDateFormat sdf = (SimpleDateFormat) DateFormat.getDateInstance();
        sdf.applyPattern(time.value);
        try {
            // Any parse failure returns 0, the epoch, instead of throwing.
            return sdf.parse(tiem).getTime();
        } catch (java.text.ParseException e) {
            return 0;
        }

    }

    /**
     * 当月月份最后一天
     *
     * @param time
     */
    public static String getDayLast(Time time) {
        //获取当前时间对象
        Calendar calendar = Calendar.getInstance();

        //设置最大日
        calendar.set(Calendar.DATE, calendar.getActualMaximum(Calendar.DATE));

        //返回格式化的时间
        final SimpleDateFormat sdf = (SimpleDateFormat) DateFormat.getDateInstance();
        // getActualMaximum gives the current month's length, e.g. 29 in a leap-year February, so
        // the date moves to that month's last day before formatting.
        sdf.applyPattern(time.value);
        return sdf.format(calendar.getTimeInMillis());
    }

    /**
     * 获得月份天数
     *
     * @param
     * @return
     */
    public static int getTheMonthDayNum() {
        //获取当前时间对象
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.DATE, calendar.getActualMaximum(Calendar.DATE));
        //返回格式化的时间
        final SimpleDateFormat sdf = (SimpleDateFormat) DateFormat.getDateInstance();
        sdf.applyPattern(Time.YYYYMMDD.value);
        // With a four-digit year the yyyyMMdd text is 8 characters, so substring(6) keeps the
        // two-digit last day, which is the number of days in the month; a text ending in 30 gives
        // 30.
        return Integer.parseInt(sdf.format(calendar.getTimeInMillis()).substring(6));
    }

    /**
     * 获得选择月份天数
     *
     * @param
     * @return
     */
    public static int getTheMonthDayNum(long seletTime) {
        //获取当前时间对象
        Calendar calendar = Calendar.getInstance();
        //将以选择时间设置为基准时间
        calendar.setTimeInMillis(seletTime);
        calendar.set(Calendar.DATE, calendar.getActualMaximum(Calendar.DATE));
        //返回格式化的时间
        final SimpleDateFormat sdf = (SimpleDateFormat) DateFormat.getDateInstance();
        sdf.applyPattern(Time.YYYYMMDD.value);
        // Same as above, for the month that contains seletTime.
        return Integer.parseInt(sdf.format(calendar.getTimeInMillis()).substring(6));
    }

    /**
     * 获取今年年份
     *
     * @return
     */
    public static int getTheYear() {
        return Integer.valueOf(TimeUtil.getCurrentTime(Time.YYYY));
    }

    /**
     * 获取当月月份
     *
     * @return
     */
    public static int getTheMonth() {
        // Pattern M is the unpadded month, e.g. 3; getTheMonthMonth below uses MM and returns the
        // text "03".
        return Integer.valueOf(TimeUtil.getCurrentTime(Time.M));
    }

    /**
     * 获取当月月份 补0
     *
     * @return
     */
    public static String getTheMonthMonth() {
        return TimeUtil.getCurrentTime(Time.MM);
    }

    /**
     * 获取今天dd
     *
     * @return
     */

    public static int getTheDay() {
        return Integer.valueOf(TimeUtil.getCurrentTime(Time.D));
    }

    /**
     * 获取当前小时
     *
     * @return
     */

    public static int getTheHour() {
        // HH is the 24-hour clock, so the result ranges from 0 to 23.
        return Integer.valueOf(TimeUtil.getCurrentTime(Time.HH));
    }

    /**
     * 获取当前分钟 minute
     *
     * @return
     */

    public static int getTheMinute() {
        // MINUTE's pattern is lowercase m, the unpadded minute; uppercase M would give the month.
        return Integer.valueOf(TimeUtil.getCurrentTime(Time.MINUTE));
    }


}
