package com.cyvatix.models.others;

import android.icu.util.ChineseCalendar;

import java.util.Calendar;

/**
 * The Chinese lunar date of a Gregorian day, with the labels the calendar grid and the long
 * weibo show. The conversion itself is the platform's (ICU's astronomical Chinese calendar).
 */
public class ChineseCalendarDay {

	/** 一 .. 十二: month numbers, and 星期一 .. 星期六 with its first six */
	public static final String[] chineseNumber = { "一", "二", "三", "四", "五", "六", "七", "八", "九",
			"十", "十一", "十二" };
	private static final String[] MONTH_NAMES = { "正", "二", "三", "四", "五", "六", "七", "八", "九",
			"十", "冬", "腊" };
	private static final String[] TEN_PREFIX = { "初", "十", "廿", "三" };

	private int mLunarMonth; // 1..12
	private int mLunarDay; // 1..30
	private boolean mIsLeapMonth;

	public ChineseCalendarDay(Calendar gregorianDay) {
		// noon of the same civil day, so that the time of day in the given calendar does not matter
		Calendar noon = Calendar.getInstance();
		noon.clear();
		noon.set(gregorianDay.get(Calendar.YEAR), gregorianDay.get(Calendar.MONTH),
				gregorianDay.get(Calendar.DAY_OF_MONTH), 12, 0, 0);
		ChineseCalendar lunar = new ChineseCalendar(noon.getTime());
		mLunarMonth = lunar.get(ChineseCalendar.MONTH) + 1;
		mLunarDay = lunar.get(ChineseCalendar.DAY_OF_MONTH);
		mIsLeapMonth = lunar.get(ChineseCalendar.IS_LEAP_MONTH) == 1;
	}

	public int getLunarMonth() {
		return mLunarMonth;
	}

	public int getLunarDay() {
		return mLunarDay;
	}

	public boolean isLeapMonth() {
		return mIsLeapMonth;
	}

	/** 正月, 闰四月, 腊月 ... */
	public String getChineseMonth() {
		return (mIsLeapMonth ? "闰" : "") + MONTH_NAMES[mLunarMonth - 1] + "月";
	}

	/** 初一 .. 初十, 十一 .. 二十, 廿一 .. 三十 */
	public String getChineseDay() {
		if (mLunarDay == 10) {
			return "初十";
		} else if (mLunarDay == 20) {
			return "二十";
		} else if (mLunarDay == 30) {
			return "三十";
		}
		return TEN_PREFIX[mLunarDay / 10] + chineseNumber[(mLunarDay - 1) % 10];
	}

	/** The grid cell's label: the month's name on its first day, else the day */
	public String getChineseDayToString() {
		return mLunarDay == 1 ? getChineseMonth() : getChineseDay();
	}

	/** The month and day, e.g. 三月初五 */
	public String getChineseMonthDay() {
		return getChineseMonth() + getChineseDay();
	}
}
