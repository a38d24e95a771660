/*
 * Date helpers that format and parse with a pattern in the device locale and shift a date by whole
 * days.
 */
package com.ld.android.efb.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 说明：日期工具<br>
 */
public class DateUtil {

    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

    /**
     * 日期按格式转文本，例如 ("yyyyMMdd", 2020-01-02) 得到 "20200102"
     */
    public static String getString(String pattern, Date date) {
        // A new formatter on each call, so concurrent calls share no formatter state.
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
    }

    /**
     * 文本按格式转日期，不能解析时返回 null
     */
    public static Date getString(String pattern, String text) {
        try {
            // Parsing is lenient and stops at the end of the pattern: "2020-13-01" with yyyy-MM-dd
            // gives 2021-01-01, and trailing text after a match is ignored.
            return new SimpleDateFormat(pattern, Locale.getDefault()).parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * 日期前后移动 days 天，负数向前
     */
    public static Date goToDayChange(int days, Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Adding days rolls months and years over, e.g. -1 from 2020-03-01 gives 2020-02-29.
        calendar.add(Calendar.DATE, days);
        return calendar.getTime();
    }

    /**
     * 当前时间按格式转文本
     */
    public static String getStringDate(String pattern) {
        return getString(pattern, new Date());
    }
}
