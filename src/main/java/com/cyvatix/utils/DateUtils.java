/*
 * Formats and parses dates with a cache of SimpleDateFormat objects keyed by their pattern
 * strings, and compares or counts calendar days. Before most cache lookups, ajustTimeZoneStatus
 * checks whether the default time zone's raw offset has moved and, if so, rebuilds every cached
 * formatter so they pick up the new zone. Other helpers work on Calendar or raw milliseconds in
 * the default zone and use DAY_IN_MILLS for day arithmetic.
 */
package com.cyvatix.utils;

import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class DateUtils {
    private static final String LOG_TAG = "DateUtils";
    // 一天所占的毫秒数 24*60*60*1000
    public static final int  DAY_IN_MILLS = 86400000;

    // Format String
    public static final String ALL = "yyyy-MM-dd HH:mm:ss";
    public static final String DATE = "yyyy-MM-dd";
    public static final String DATE_Y_MMM_D = "yyyy-MMM-dd";
    public static final String DATE_PHOTO = "yyyy.MM.dd";
    public static final String DATE_ALBUM = "yyyy年MM月dd日 HH:mm:ss";
    public static final String DATE_Y_M_D_H_M = "yyyy-MM-dd HH:mm";
    public static final String DATE_WEIBO = "yyyy年MM月dd日";
    public static final String DATE_M_D_Y = "MMMdd  yyyy";
    public static final String DATE_INT = "yyyyMMdd";
    public static final String TIME_HH_MM = "HH:mm";
    public static final String TIME = "HH:mm:ss";
    public static final String DATE_Y_M = "yyyy-MM";
    public static final String DATE_M_Y = "MMM yyyy";
    public static final String DATE_WEEK = "E";
    public static final String DATE_YEAR = "yyyy";
    public static final String DATE_MONTH = "MM";
    public static final String DATE_DAY = "dd";
    public static final String DATE_LOCALE_MONTH = "MMM";

    /**
     * Holds the zone the cached formatters were last built for; ajustTimeZoneStatus compares it
     * with the current default to decide whether to rebuild.
     */
    public static TimeZone timeZone = TimeZone.getDefault();
    /**
     * One shared formatter per pattern, keyed by the pattern text itself, so a lookup only
     * succeeds when the caller passes one of the pattern constants registered below.
     */
    private static final Map<String, SimpleDateFormat> _formatMap = new HashMap<String, SimpleDateFormat>();
    static {
        _formatMap.put(DateUtils.ALL, new SimpleDateFormat(DateUtils.ALL));
        _formatMap.put(DateUtils.DATE, new SimpleDateFormat(DateUtils.DATE));
        _formatMap.put(DateUtils.DATE_ALBUM, new SimpleDateFormat(DateUtils.DATE_ALBUM));
        _formatMap.put(DateUtils.DATE_WEIBO, new SimpleDateFormat(DateUtils.DATE_WEIBO));
        _formatMap.put(DateUtils.DATE_PHOTO, new SimpleDateFormat(DateUtils.DATE_PHOTO));
        _formatMap.put(DateUtils.DATE_INT, new SimpleDateFormat(DateUtils.DATE_INT));
        _formatMap.put(DateUtils.TIME, new SimpleDateFormat(DateUtils.TIME));
        _formatMap.put(DateUtils.DATE_Y_M, new SimpleDateFormat(DateUtils.DATE_Y_M));
        _formatMap.put(DateUtils.DATE_M_Y, new SimpleDateFormat(DateUtils.DATE_M_Y));
        _formatMap.put(DateUtils.DATE_WEEK, new SimpleDateFormat(DateUtils.DATE_WEEK));
        _formatMap.put(DateUtils.DATE_YEAR, new SimpleDateFormat(DateUtils.DATE_YEAR));
        _formatMap.put(DateUtils.DATE_MONTH, new SimpleDateFormat(DateUtils.DATE_MONTH));
        _formatMap.put(DateUtils.DATE_DAY, new SimpleDateFormat(DateUtils.DATE_DAY));
        _formatMap.put(DateUtils.TIME_HH_MM, new SimpleDateFormat(DateUtils.TIME_HH_MM));
        _formatMap.put(DateUtils.DATE_LOCALE_MONTH, new SimpleDateFormat(DateUtils.DATE_LOCALE_MONTH));
        _formatMap.put(DateUtils.DATE_Y_M_D_H_M, new SimpleDateFormat(DateUtils.DATE_Y_M_D_H_M));
        _formatMap.put(DateUtils.DATE_Y_MMM_D, new SimpleDateFormat(DateUtils.DATE_Y_MMM_D));
        _formatMap.put(DateUtils.DATE_M_D_Y, new SimpleDateFormat(DateUtils.DATE_M_D_Y));
    }

    /**
     * Must register the same keys as the static block, because the transform overloads call get on
     * these keys and a missing key yields null.
     */
    private static void resetFormatMap() {
        _formatMap.put(DateUtils.ALL, new SimpleDateFormat(DateUtils.ALL));
        _formatMap.put(DateUtils.DATE, new SimpleDateFormat(DateUtils.DATE));
        _formatMap.put(DateUtils.DATE_ALBUM, new SimpleDateFormat(DateUtils.DATE_ALBUM));
        _formatMap.put(DateUtils.DATE_WEIBO, new SimpleDateFormat(DateUtils.DATE_WEIBO));
        _formatMap.put(DateUtils.DATE_PHOTO, new SimpleDateFormat(DateUtils.DATE_PHOTO));
        _formatMap.put(DateUtils.DATE_INT, new SimpleDateFormat(DateUtils.DATE_INT));
        _formatMap.put(DateUtils.TIME, new SimpleDateFormat(DateUtils.TIME));
        _formatMap.put(DateUtils.DATE_Y_M, new SimpleDateFormat(DateUtils.DATE_Y_M));
        _formatMap.put(DateUtils.DATE_M_Y, new SimpleDateFormat(DateUtils.DATE_M_Y));
        _formatMap.put(DateUtils.DATE_WEEK, new SimpleDateFormat(DateUtils.DATE_WEEK));
        _formatMap.put(DateUtils.DATE_YEAR, new SimpleDateFormat(DateUtils.DATE_YEAR));
        _formatMap.put(DateUtils.DATE_MONTH, new SimpleDateFormat(DateUtils.DATE_MONTH));
        _formatMap.put(DateUtils.DATE_DAY, new SimpleDateFormat(DateUtils.DATE_DAY));
        _formatMap.put(DateUtils.TIME_HH_MM, new SimpleDateFormat(DateUtils.TIME_HH_MM));
        _formatMap.put(DateUtils.DATE_LOCALE_MONTH, new SimpleDateFormat(DateUtils.DATE_LOCALE_MONTH));
        _formatMap.put(DateUtils.DATE_Y_M_D_H_M, new SimpleDateFormat(DateUtils.DATE_Y_M_D_H_M));
        _formatMap.put(DateUtils.DATE_Y_MMM_D, new SimpleDateFormat(DateUtils.DATE_Y_MMM_D));
        _formatMap.put(DateUtils.DATE_M_D_Y, new SimpleDateFormat(DateUtils.DATE_M_D_Y));
    }

    /** Rebuilds the cached formatters when the default time zone's offset has changed. */
    private static void ajustTimeZoneStatus() {
        TimeZone curTimeZone = TimeZone.getDefault();
        // Only the raw offset is compared, so two zones with equal standard offsets but different
        // daylight rules do not trigger a rebuild.
        if (curTimeZone.getRawOffset() != timeZone.getRawOffset()) {
            timeZone = curTimeZone;
            resetFormatMap();
        }
    }

    /**
     * Moves the given Date in place and returns the same instance, so callers sharing that Date
     * see the change; positive days go back in time, e.g. days 2 subtracts 172,800,000 ms.
     */
    public static Date runTimeMachine(Date date, int days) {
        if (date != null && days != 0) {
            date.setTime(date.getTime() - (long) DateUtils.DAY_IN_MILLS * days);
        }
        return date;
    }

    /**
     * Parses both strings with a fresh formatter and adds each instant's zone offset, so the
     * difference is taken between local wall-clock times rather than UTC instants.
     */
    public static int dateDiffDay(String date1, String date2, String format) {
        SimpleDateFormat sd = new SimpleDateFormat(format);
        long day = 0;
        try {
            long t1 = sd.parse(date1).getTime(), t2 = sd.parse(date2).getTime();
            long diff = t2 + sd.getTimeZone().getOffset(t2) - t1 - sd.getTimeZone().getOffset(t1);
            // Long division truncates toward zero, so a gap of 36 hours gives 1, date2 before
            // date1 gives a negative count, and a parse failure leaves the result at 0.
            day = diff / DAY_IN_MILLS;// 计算差多少天
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return (int) day;
    }

    /** Get a simple Calendar object for time transformation*/
    public static final Calendar getCalenderForTransform(long milliseconds) {
        // The Calendar uses the default zone and locale, so field arithmetic on it follows local
        // daylight changes.
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(milliseconds);
        return c;
    }

    /**
     * 格式化日期
     * @param date 日期
     * @return String yyyy-MM-dd形式日期
     */
    public static String transform(Date date) {
        ajustTimeZoneStatus();
        // A null date gives an empty string instead of throwing.
        return date == null ? "" : _formatMap.get(DateUtils.DATE).format(date);
    }

    /**
     * 格式化日期
     * @param date 日期
     * @return String {@param format}形式日期
     */
    public static String transform(Date date, String format) {
        ajustTimeZoneStatus();
        // The format must be one of the registered pattern constants; a null date gives an empty
        // string.
        return date == null ? "" : _formatMap.get(format).format(date);
    }

    /**
     * 格式化日期
     * @param milliseconds 毫秒时间
     * @return String {@param format}形式日期
     */
    public static String transform(long milliseconds, String format) {
        // Goes through the Date overload, so the time-zone check and cache lookup happen there.
        return transform(new Date(milliseconds), format);
    }

    /**
     * 将字符串日期转换为Date对象
     * @param s yyyy-MM-dd形式的日期字符串
     * @return Date
     */
    public static Date transform(String s) {
        ajustTimeZoneStatus();
        if (!StringUtils.isNullOrEmpty(s)) {
            try {
                // Null or empty input and text that fails to parse both end in a null result, the
                // failure being logged.
                return _formatMap.get(DateUtils.DATE).parse(s);
            } catch (ParseException e) {
                Log.e(LOG_TAG, "", e);
            }
        }
        return null;
    }

    /**
     * 将字符串日期转换为Date对象
     * 
     * @param s
     *            {@param format}形式的日期字符串
     * @return Date
     */
    public static Date transform(String s, String format) {
        ajustTimeZoneStatus();
        if (!StringUtils.isNullOrEmpty(s)) {
            try {
                // Same contract as the single-argument parse, but with the caller's pattern, which
                // must be a registered key.
                return _formatMap.get(format).parse(s);
            } catch (ParseException e) {
                Log.e(LOG_TAG, "", e);
            }
        }
        return null;
    }

    /**
     * Treats each value as a cumulative offset in seconds from the base time and returns one
     * HH:mm:ss string per value; an empty list gives an empty result.
     */
    public static List<String> transform(List<Integer> values, long lastgetSystemClock) {
        ajustTimeZoneStatus();
        List<String> timeStrs = new ArrayList<String>();
        if (values.isEmpty()) {
            return timeStrs;
        }
        SimpleDateFormat format = _formatMap.get(TIME);
        Calendar calendar = getCalenderForTransform(lastgetSystemClock);
        for (int i = 0; i < values.size(); i++) {
            // Adding only the difference from the previous value keeps the calendar at base plus
            // values[i]; with a base of 10:00:00 and values 5 and 65 the output is 10:00:05 then
            // 10:01:05.
            calendar.add(Calendar.SECOND, i == 0 ? values.get(i) : (values.get(i) - values.get(i - 1)));
            timeStrs.add(format.format(calendar.getTime()));
        }
        return timeStrs;
    }
    
    /**
     * 判断两个日期是否是同一天
     */
    public static boolean isSameDate(Date date1, Date date2) {
        ajustTimeZoneStatus();
        // Compares the yyyy-MM-dd text in the default zone, so two null dates count as the same
        // day while one null date does not match any real date.
        return transform(date1, DateUtils.DATE).equals(transform(date2, DateUtils.DATE));
    }

    /**
     * 判断一个日期是否是今天
     */
    public static boolean isToday(Date date) {
        // Compares against the current instant, so the answer depends on the default zone at call
        // time.
        return isSameDate(new Date(System.currentTimeMillis()), date);
    }
    
    /**
     * get today's date
     */
    public static Date getToday() {
        return new Date(System.currentTimeMillis());
    }
    
    /**
     * 判断两个日期是否在同一月
     */
    @SuppressWarnings("deprecation")
    public static boolean isSameMonth(Date date1, Date date2) {
        // Deprecated getYear counts from 1900 and getMonth from 0, but since both sides use the
        // same fields the comparison holds; both dates must be non-null.
        return ((date1.getYear() == date2.getYear()) && (date1.getMonth() == (date2.getMonth())));
    }
    
    public static boolean isInThisMonth(Date date) {
        return isSameMonth(getToday(), date);
    }

    /**
     * Counts whole calendar days between the two dates in the default zone, ignoring their time of
     * day.
     */
    public static int getGapCount(Date startDate, Date endDate) {
        Calendar fromCalendar = Calendar.getInstance();
        fromCalendar.setTime(startDate);
        fromCalendar.set(Calendar.HOUR_OF_DAY, 0);
        fromCalendar.set(Calendar.MINUTE, 0);
        fromCalendar.set(Calendar.SECOND, 0);
        fromCalendar.set(Calendar.MILLISECOND, 0);

        Calendar toCalendar = Calendar.getInstance();
        toCalendar.setTime(endDate);
        toCalendar.set(Calendar.HOUR_OF_DAY, 0);
        toCalendar.set(Calendar.MINUTE, 0);
        toCalendar.set(Calendar.SECOND, 0);
        toCalendar.set(Calendar.MILLISECOND, 0);

        // Rounding instead of truncating absorbs daylight-saving days: two midnights 23 hours
        // apart give 0.958, which rounds to 1.
        return  (int) Math.round((toCalendar.getTime().getTime() - fromCalendar.getTime().getTime()) / (double) DAY_IN_MILLS);
    }
}
