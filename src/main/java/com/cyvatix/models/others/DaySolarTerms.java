package com.cyvatix.models.others;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

/**
 * The 24 solar terms and the festivals of a Gregorian year, keyed "M.d" (month 1-12 and day, not
 * zero-padded). The terms are found from the sun's apparent longitude, in China time; the lunar
 * festivals from ChineseCalendarDay.
 */
public class DaySolarTerms {

	/** From 小寒 (the sun at 285 degrees) on, 15 degrees apart */
	private static final String[] SOLAR_TERMS = { "小寒", "大寒", "立春", "雨水", "惊蛰", "春分", "清明",
			"谷雨", "立夏", "小满", "芒种", "夏至", "小暑", "大暑", "立秋", "处暑", "白露", "秋分", "寒露", "霜降",
			"立冬", "小雪", "大雪", "冬至" };

	private static final String[][] SOLAR_FESTIVALS = { { "1.1", "元旦" }, { "2.14", "情人节" },
			{ "3.8", "妇女节" }, { "3.12", "植树节" }, { "4.1", "愚人节" }, { "5.1", "劳动节" },
			{ "5.4", "青年节" }, { "6.1", "儿童节" }, { "7.1", "建党节" }, { "8.1", "建军节" },
			{ "9.10", "教师节" }, { "10.1", "国庆节" }, { "12.24", "平安夜" }, { "12.25", "圣诞节" } };

	/** Lunar month * 100 + lunar day of the festivals of the lunar calendar */
	private static final int[] LUNAR_FESTIVAL_DAYS = { 101, 115, 505, 707, 715, 815, 909, 1208 };
	private static final String[] LUNAR_FESTIVALS = { "春节", "元宵节", "端午节", "七夕", "中元节",
			"中秋节", "重阳节", "腊八" };

	private static final TimeZone CHINA = TimeZone.getTimeZone("GMT+08:00");
	private static final Map<Integer, Map<String, String>> sYears = new HashMap<Integer, Map<String, String>>();

	public static synchronized Map<String, String> getSolarDayMap(int year) {
		Map<String, String> map = sYears.get(year);
		if (map == null) {
			map = new HashMap<String, String>();
			putSolarTerms(map, year);
			putFestivals(map, year);
			sYears.put(year, map);
		}
		return map;
	}

	private static String key(Calendar c) {
		return (c.get(Calendar.MONTH) + 1) + "." + c.get(Calendar.DAY_OF_MONTH);
	}

	private static void putSolarTerms(Map<String, String> map, int year) {
		Calendar jan1 = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		jan1.clear();
		jan1.set(year, Calendar.JANUARY, 1);
		double jdJan1 = jan1.getTimeInMillis() / 86400000.0 + 2440587.5;
		Calendar china = Calendar.getInstance(CHINA);
		for (int i = 0; i < SOLAR_TERMS.length; i++) {
			double target = (285 + 15 * i) % 360;
			// about 5 days into the year for 小寒, then a term every 15.2 days; Newton steps on the
			// longitude bring it to the moment
			double jd = jdJan1 + 5 + 15.2184 * i;
			for (int step = 0; step < 6; step++) {
				double diff = target - sunLongitude(jd);
				diff -= 360 * Math.floor((diff + 180) / 360);
				jd += diff * 365.2422 / 360;
			}
			china.setTimeInMillis((long) ((jd - 2440587.5) * 86400000.0));
			map.put(key(china), SOLAR_TERMS[i]);
		}
	}

	/**
	 * The sun's apparent ecliptic longitude in degrees at Julian day jd (low-precision solar
	 * theory, good to about 0.01 degree, a quarter of an hour).
	 */
	private static double sunLongitude(double jd) {
		double t = (jd - 2451545.0) / 36525;
		double l0 = 280.46646 + 36000.76983 * t + 0.0003032 * t * t;
		double m = Math.toRadians(357.52911 + 35999.05029 * t - 0.0001537 * t * t);
		double c = (1.914602 - 0.004817 * t - 0.000014 * t * t) * Math.sin(m)
				+ (0.019993 - 0.000101 * t) * Math.sin(2 * m) + 0.000289 * Math.sin(3 * m);
		double omega = Math.toRadians(125.04 - 1934.136 * t);
		double lon = l0 + c - 0.00569 - 0.00478 * Math.sin(omega);
		return lon - 360 * Math.floor(lon / 360);
	}

	private static void putFestivals(Map<String, String> map, int year) {
		for (String[] festival : SOLAR_FESTIVALS) {
			map.put(festival[0], festival[1]);
		}
		// 母亲节: the second Sunday of May; 父亲节: the third Sunday of June
		map.put(key(nthSunday(year, Calendar.MAY, 2)), "母亲节");
		map.put(key(nthSunday(year, Calendar.JUNE, 3)), "父亲节");

		Calendar day = Calendar.getInstance();
		day.clear();
		day.set(year, Calendar.JANUARY, 1, 12, 0, 0);
		String previousKey = null;
		while (day.get(Calendar.YEAR) == year) {
			ChineseCalendarDay lunar = new ChineseCalendarDay(day);
			if (!lunar.isLeapMonth()) {
				int lunarDay = lunar.getLunarMonth() * 100 + lunar.getLunarDay();
				for (int i = 0; i < LUNAR_FESTIVAL_DAYS.length; i++) {
					if (LUNAR_FESTIVAL_DAYS[i] == lunarDay) {
						map.put(key(day), LUNAR_FESTIVALS[i]);
						// 除夕: the last day of the old year, the eve of 春节
						if (lunarDay == 101 && previousKey != null) {
							map.put(previousKey, "除夕");
						}
					}
				}
			}
			previousKey = key(day);
			day.add(Calendar.DAY_OF_MONTH, 1);
		}
	}

	private static Calendar nthSunday(int year, int month, int n) {
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(year, month, 1);
		int firstSunday = 1 + (Calendar.SUNDAY - c.get(Calendar.DAY_OF_WEEK) + 7) % 7;
		c.set(Calendar.DAY_OF_MONTH, firstSunday + 7 * (n - 1));
		return c;
	}
}
