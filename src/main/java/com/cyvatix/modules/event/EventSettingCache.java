/*
 * Records, for each kind of user action, the last day it happened, so a caller can tell whether
 * the action has already occurred today. Each action has its own SharedPreferences file, and that
 * file holds one string under a key equal to the file name. A set method stores today's date
 * stamp, and the matching is method compares the stored stamp with a freshly built one. Because
 * the stamp is the date and not a flag, nothing has to reset it: a new local day simply stops
 * matching.
 */
package com.cyvatix.modules.event;

import android.content.Context;
import android.content.SharedPreferences;

import com.cyvatix.JijiApp;

import java.util.Calendar;

public class EventSettingCache {

	/**
	 * Each constant is used twice, as the name of a private preferences file and as the single key
	 * inside that file.
	 */
	public final static String EVENT_SETTING_LAST_SAVE_MEMO = "com.cyvatix.modules.event.EVENT_SETTING_LAST_SAVE_MEMO";
	public final static String EVENT_SETTING_LAST_SHARE_DAY = "com.cyvatix.modules.event.EVENT_SETTING_LAST_SHARE_DAY";
	public final static String EVENT_SETTING_LAST_SHARE_SINA = "com.cyvatix.modules.event.EVENT_SETTING_LAST_SHARE_SINA";
	public final static String EVENT_SETTING_LAST_SHARE_TENC = "com.cyvatix.modules.event.EVENT_SETTING_LAST_SHARE_TENC";
	public final static String EVENT_SETTING_LAST_SHARE_JIJI = "com.cyvatix.modules.event.EVENT_SETTING_LAST_SHARE_JIJI";
	public final static String EVENT_SETTING_LAST_COMMENT_DAY = "com.cyvatix.modules.event.EVENT_SETTING_LAST_COMMENT_DAY";

	/**
	 * Joins the year, the zero-based month and the day of month with no separator, padding month
	 * and day to two digits, using the device's default time zone. Example: 5 March 2014 gives
	 * "2014" + "02" + "05" = "20140205".
	 */
	public static String getTodayString(){
		// Calendar.getInstance uses the device's default time zone, so a change of zone can move
		// the day boundary and flip the result of the is methods.
		Calendar today = Calendar.getInstance();
		int month = today.get(Calendar.MONTH);
		int day = today.get(Calendar.DATE);
		// MONTH runs from 0 to 11, so only 0 to 9 get a leading zero; November gives "10" and
		// December "11", and the stamp stays eight digits.
		return new StringBuilder(String.valueOf(today.get(Calendar.YEAR))).append(month < 10 ? "0" : "").append(String.valueOf(month))
		        .append(day < 10 ? "0" : "").append(String.valueOf(day)).toString();
	}
	
	/**
	 * When nothing has been stored the default is "0", which can never equal an eight-digit stamp,
	 * so the result is false until setTodaySaveMemo has run on the same day.
	 */
	public static boolean isTodaySaveMemo() {
		SharedPreferences SettingCache = JijiApp.getContext().getSharedPreferences(
		        EVENT_SETTING_LAST_SAVE_MEMO, Context.MODE_PRIVATE);
		String nDay = SettingCache.getString(EVENT_SETTING_LAST_SAVE_MEMO, "0");
		String today = getTodayString();
		return nDay.equals(today);
	}
	
	public static void setTodaySaveMemo(){
		SharedPreferences SettingCache = JijiApp.getContext().getSharedPreferences(
		        EVENT_SETTING_LAST_SAVE_MEMO, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = SettingCache.edit();
		edit.putString(EVENT_SETTING_LAST_SAVE_MEMO, getTodayString());
		// commit() writes to disk synchronously and returns whether it succeeded; that result is
		// ignored here, so a failed write just makes the next check return false.
		edit.commit();
	}
	
	public static boolean isTodayShareSina() {
		SharedPreferences SettingCache = JijiApp.getContext().getSharedPreferences(
		        EVENT_SETTING_LAST_SHARE_SINA, Context.MODE_PRIVATE);
		String nDay = SettingCache.getString(EVENT_SETTING_LAST_SHARE_SINA, "0");
		String today = getTodayString();
		return nDay.equals(today);
	}
	
	public static void setTodayShareSina(){
		SharedPreferences SettingCache = JijiApp.getContext().getSharedPreferences(
		        EVENT_SETTING_LAST_SHARE_SINA, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = SettingCache.edit();
		edit.putString(EVENT_SETTING_LAST_SHARE_SINA, getTodayString());
		edit.commit();
	}
	
	public static boolean isTodayShareTenc() {
		SharedPreferences SettingCache = JijiApp.getContext().getSharedPreferences(
		        EVENT_SETTING_LAST_SHARE_TENC, Context.MODE_PRIVATE);
		String nDay = SettingCache.getString(EVENT_SETTING_LAST_SHARE_TENC, "0");
		String today = getTodayString();
		return nDay.equals(today);
	}
	
	public static void setTodayShareTenc(){
		SharedPreferences SettingCache = JijiApp.getContext().getSharedPreferences(
		        EVENT_SETTING_LAST_SHARE_TENC, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = SettingCache.edit();
		edit.putString(EVENT_SETTING_LAST_SHARE_TENC, getTodayString());
		edit.commit();
	}
	
	public static boolean isTodayShareJiJi() {
		SharedPreferences SettingCache = JijiApp.getContext().getSharedPreferences(
		        EVENT_SETTING_LAST_SHARE_JIJI, Context.MODE_PRIVATE);
		String nDay = SettingCache.getString(EVENT_SETTING_LAST_SHARE_JIJI, "0");
		String today = getTodayString();
		return nDay.equals(today);
	}
	
	public static void setTodayShareJiJi(){
		SharedPreferences SettingCache = JijiApp.getContext().getSharedPreferences(
		        EVENT_SETTING_LAST_SHARE_JIJI, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = SettingCache.edit();
		edit.putString(EVENT_SETTING_LAST_SHARE_JIJI, getTodayString());
		edit.commit();
	}
	
	/**
	 * This day-level share stamp is separate from the Sina, Tenc and JiJi stamps; none of their
	 * set methods touches it, so a caller must set it on its own.
	 */
	public static boolean isTodayShare() {
		SharedPreferences SettingCache = JijiApp.getContext().getSharedPreferences(
		        EVENT_SETTING_LAST_SHARE_DAY, Context.MODE_PRIVATE);
		String nDay = SettingCache.getString(EVENT_SETTING_LAST_SHARE_DAY, "0");
		String today = getTodayString();
		return nDay.equals(today);
	}
	
	public static void setTodayShare(){
		SharedPreferences SettingCache = JijiApp.getContext().getSharedPreferences(
		        EVENT_SETTING_LAST_SHARE_DAY, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = SettingCache.edit();
		edit.putString(EVENT_SETTING_LAST_SHARE_DAY, getTodayString());
		edit.commit();
	}
	
	/**
	 * Same compare-with-today rule as the other checks, using the comment stamp file.
	 */
	public static boolean isTodayComment() {
		SharedPreferences SettingCache = JijiApp.getContext().getSharedPreferences(
		        EVENT_SETTING_LAST_COMMENT_DAY, Context.MODE_PRIVATE);
		String nDay = SettingCache.getString(EVENT_SETTING_LAST_COMMENT_DAY, "0");
		String today = getTodayString();
		return nDay.equals(today);
	}
	
	public static void setTodayComment(){
		SharedPreferences SettingCache = JijiApp.getContext().getSharedPreferences(
		        EVENT_SETTING_LAST_COMMENT_DAY, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = SettingCache.edit();
		edit.putString(EVENT_SETTING_LAST_COMMENT_DAY, getTodayString());
		edit.commit();
	}
	
}
