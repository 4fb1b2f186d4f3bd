/*
 * Static accessors persist the app's local settings in Android SharedPreferences, and the class
 * also holds tables of icon and title resource ids for the emotion and weather pickers. The
 * settings cover the lock password, UI modes, backup task state, social-network tokens, cached
 * user profiles, notification scheduling and one-time prompt flags. Nearly every setting lives in
 * its own preference file, usually named the same as its key, so clearing one file never touches
 * another setting. Each getter passes a default that is returned while nothing is stored, and each
 * setter writes with commit(), which finishes the disk write before returning. All access goes
 * through the context from JijiApp.getContext(), and no instance state is kept.
 */
package com.cyvatix.models.others;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.cyvatix.AutoNotificationBroadcastReceiver;
import com.cyvatix.JijiApp;
import com.cyvatix.R;
import com.cyvatix.models.async.AsyncUser;
import com.cyvatix.modules.share.WeiboTencAccessToken;
import com.cyvatix.utils.StringUtils;
import com.cyvatix.utils.ThemeUtils;
import com.weibo.sdk.android.Oauth2AccessToken;

/**
 * 应用本地存储相关
 * 
 */
public class Setting {

	/**
	 * Log tag shared by the debug output in getTaMemoMode, setTaMemoMode and setNewAppString.
	 */
	private static final String LOG_SETTING = "Setting";

	/**
	 * Modes are saved by constant name and parsed back with valueOf. Renaming or removing a
	 * constant makes an already saved value unparseable, and getTaMemoMode then returns
	 * PicAndText.
	 */
	public static enum MemoMode {
		PicAndText, PicOnly, TextOnly
	}

	/**
	 * Two values for the day list layout. getDayListMode returns whatever int is stored and falls
	 * back to DAY_LIST_FULL_MODE.
	 */
	public static final int DAY_LIST_SIMPLE_MODE = 0;
	public static final int DAY_LIST_FULL_MODE = 1;

	/**
	 * Six unselected face icons. Every emotion table below keeps the same face order, so one index
	 * selects the same face everywhere: index 0 gives img_face_1 here, img_face_1 in the selected
	 * and detail tables, and str_emotion_01 as its title. Valid indexes are 0 to 5, and 6 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static int[] emotionImgIds = { R.drawable.img_face_1_create_unselected,
			R.drawable.img_face_2_create_unselected, R.drawable.img_face_3_create_unselected,
			R.drawable.img_face_4_create_unselected, R.drawable.img_face_5_create_unselected,
			R.drawable.img_face_6_create_unselected

	};

	/**
	 * Selected-state faces, index-aligned with emotionImgIds.
	 */
	public static int[] emotionImgIdsSelect = { R.drawable.img_face_1_create_selected,
			R.drawable.img_face_2_create_selected, R.drawable.img_face_3_create_selected,
			R.drawable.img_face_4_create_selected, R.drawable.img_face_5_create_selected,
			R.drawable.img_face_6_create_selected

	};

	/**
	 * String resource ids for the face titles, in the same order as the face icon tables.
	 */
	public static int[] emotionTitleIds = { R.string.str_emotion_01, R.string.str_emotion_02, R.string.str_emotion_03,
			R.string.str_emotion_04, R.string.str_emotion_05, R.string.str_emotion_06

	};

	/**
	 * Six weather icons for the create screen. The weather tables share one order, so index 2 is
	 * weather 3 in every table and str_weather_03 in weatherTitleIds.
	 */
	public static int[] weatherImgIds = { R.drawable.img_weather_1_create, R.drawable.img_weather_2_create,
			R.drawable.img_weather_3_create, R.drawable.img_weather_4_create, R.drawable.img_weather_5_create,
			R.drawable.img_weather_6_create

	};

	/**
	 * Holds the _list weather drawables, in the same order as weatherImgIds.
	 */
	public static int[] weatherImgIdsSelect = { R.drawable.img_weather_1_list, R.drawable.img_weather_2_list,
			R.drawable.img_weather_3_list, R.drawable.img_weather_4_list, R.drawable.img_weather_5_list,
			R.drawable.img_weather_6_list

	};

	/**
	 * Weather title strings, index-aligned with the weather icon tables.
	 */
	public static int[] weatherTitleIds = { R.string.str_weather_01, R.string.str_weather_02, R.string.str_weather_03,
			R.string.str_weather_04, R.string.str_weather_05, R.string.str_weather_06

	};

	/**
	 * Detail-size weather icons, same six-slot order.
	 */
	public static int[] weatherImgIdsDetail = { R.drawable.img_weather_1_detail, R.drawable.img_weather_2_detail,
			R.drawable.img_weather_3_detail, R.drawable.img_weather_4_detail, R.drawable.img_weather_5_detail,
			R.drawable.img_weather_6_detail

	};

	/**
	 * Detail-size face icons, same six-slot order as emotionImgIds.
	 */
	public static int[] emotionImgIdsDetail = { R.drawable.img_face_1_detail, R.drawable.img_face_2_detail,
			R.drawable.img_face_3_detail, R.drawable.img_face_4_detail, R.drawable.img_face_5_detail,
			R.drawable.img_face_6_detail

	};

	/**
	 * Weather list icons of the black variant, in the order of weatherImgIdsSelect.
	 */
	public static int[] blackWeatherImgIds = { R.drawable.black_img_weather_1_list,
			R.drawable.black_img_weather_2_list, R.drawable.black_img_weather_3_list,
			R.drawable.black_img_weather_4_list, R.drawable.black_img_weather_5_list,
			R.drawable.black_img_weather_6_list

	};

	/**
	 * Face icons of the black variant, in the order of emotionImgIds.
	 */
	public static int[] blackEmotionImgIds = { R.drawable.black_img_face_1_create_unselected,
			R.drawable.black_img_face_2_create_unselected, R.drawable.black_img_face_3_create_unselected,
			R.drawable.black_img_face_4_create_unselected, R.drawable.black_img_face_5_create_unselected,
			R.drawable.black_img_face_6_create_unselected

	};

	/**
	 * Pink-variant weather list icons, same order.
	 */
	public static int[] pinkWeatherImgIds = { R.drawable.pink_img_weather_1_list,
			R.drawable.pink_img_weather_2_list, R.drawable.pink_img_weather_3_list,
			R.drawable.pink_img_weather_4_list, R.drawable.pink_img_weather_5_list,
			R.drawable.pink_img_weather_6_list

	};

	/**
	 * Pink-variant face icons, same order.
	 */
	public static int[] pinkEmotionImgIds = { R.drawable.pink_img_face_1_create_unselected,
			R.drawable.pink_img_face_2_create_unselected, R.drawable.pink_img_face_3_create_unselected,
			R.drawable.pink_img_face_4_create_unselected, R.drawable.pink_img_face_5_create_unselected,
			R.drawable.pink_img_face_6_create_unselected

	};

	/**
	 * 本地存储的密码
	 * 
	 * @return 密码，没有时为空字符串
	 */
	public static String getPasswd() {
		// The password is the only key written to the "5jiji_passwd_setting" file. getString falls
		// back to "" when the key is absent, so the result is never null.
		String passwd;
		SharedPreferences settings = JijiApp.getContext().getSharedPreferences("5jiji_passwd_setting",
				Context.MODE_PRIVATE);
		passwd = settings.getString("5jiji_passwd", "");
		return passwd;
	}

	/**
	 * 核对密码
	 * 
	 * @param pwd
	 *            要核对的密码
	 * @return 密码是否正确
	 */
	public static boolean checkPasswd(String pwd) {
		// If pwd is null this throws NullPointerException. With no stored password, getPasswd
		// gives "", so checkPasswd("") returns true and any non-empty input returns false.
		return pwd.equals(getPasswd());
	}

	/**
	 * 保存密码
	 * 
	 * @param passwd
	 *            要保存的密码
	 */
	public static void savePasswd(String passwd) {
		SharedPreferences settings = JijiApp.getContext().getSharedPreferences("5jiji_passwd_setting",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = settings.edit();
		// Putting a null passwd removes the key, so a later getPasswd returns "" and
		// isCachedPasswd reports false.
		edit.putString("5jiji_passwd", passwd);
		edit.commit();
	}

	/**
	 * 是否有缓存的密码
	 * 
	 * @return 是否有缓存的密码
	 */
	public static boolean isCachedPasswd() {
		// True only after savePasswd stored a non-empty string. After clearPasswd it is false
		// again, because getPasswd then returns "".
		return !StringUtils.isNullOrEmpty(Setting.getPasswd());
	}

	/**
	 * 清空缓存的密码
	 */
	public static void clearPasswd() {
		SharedPreferences settings = JijiApp.getContext().getSharedPreferences("5jiji_passwd_setting",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = settings.edit();
		// clear() empties the whole password file. That file holds only the password key, so the
		// effect matches removing that key.
		edit.clear();
		edit.commit();

	}

	/** 按返回键是否最小化 */
	public static void setBackToMinimal(boolean byBackKey) {
		// Stores the back-key choice in its own file. getBackToMinimal reads it with false as the
		// default.
		SharedPreferences settings = JijiApp.getContext().getSharedPreferences("com.cyvatix.common.back.minimal",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("com.cyvatix.common.back.minimal.key", byBackKey);
		editor.commit();
	}

	public static boolean getBackToMinimal() {
		SharedPreferences settings = JijiApp.getContext().getSharedPreferences("com.cyvatix.common.back.minimal",
				Context.MODE_PRIVATE);
		boolean byBackKey = settings.getBoolean("com.cyvatix.common.back.minimal.key", false);
		return byBackKey;
	}

	/** 日记列表模式, DAY_LIST_FULL_MODE until one is chosen */
	public static int getDayListMode() {
		// The stored int is returned as is. No check limits it to the two DAY_LIST constants.
		return JijiApp.getContext().getSharedPreferences("com.cyvatix.day.list.mode", Context.MODE_PRIVATE)
				.getInt("com.cyvatix.day.list.mode.key", DAY_LIST_FULL_MODE);
	}

	/** 写日志模式 */
	public static MemoMode getTaMemoMode() {
		MemoMode memoMode;
		SharedPreferences settings = JijiApp.getContext().getSharedPreferences("com.cyvatix.ta.memo.mode",
				Context.MODE_PRIVATE);
		// An absent key yields "", which the next check maps to PicAndText before valueOf is
		// tried.
		String mode = settings.getString("com.cyvatix.ta.memo.mode.key", "");
		Log.d(LOG_SETTING, "Mode: " + mode);
		if (StringUtils.isNullOrEmpty(mode)) {
			memoMode = MemoMode.PicAndText;
		} else {
			try {
				// valueOf needs the exact constant name. "PicOnly" gives PicOnly, while "picOnly"
				// or a name from a removed constant throws IllegalArgumentException and lands in
				// the catch.
				memoMode = MemoMode.valueOf(mode);
			} catch (Exception ex) {
				memoMode = MemoMode.PicAndText;
			}
		}
		return memoMode;
	}

	public static void setTaMemoMode(MemoMode mode) {
		SharedPreferences settings = JijiApp.getContext().getSharedPreferences("com.cyvatix.ta.memo.mode",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		// The enum does not override toString, so this stores name(), which valueOf in
		// getTaMemoMode can parse back. A null mode throws NullPointerException here, before
		// anything is written.
		editor.putString("com.cyvatix.ta.memo.mode.key", mode.toString());
		editor.commit();
		// Reads the value back after commit and logs it, which runs one extra preference read on
		// every call.
		Log.d(LOG_SETTING, getTaMemoMode().name());
	}

	/** 更多应用相关 */
	public static void setNewAppString(String string) {
		SharedPreferences settings = JijiApp.getContext().getSharedPreferences("5jiji_new_extra_app",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		// One string replaces the previous value entirely. getNewAppString returns "" when nothing
		// has been set.
		editor.putString("5jiji_new_extra_app", string);
		editor.commit();
		Log.d(LOG_SETTING, "Add new application " + string + " into cache.");
	}

	public static String getNewAppString() {
		SharedPreferences settings = JijiApp.getContext().getSharedPreferences("5jiji_new_extra_app",
				Context.MODE_PRIVATE);
		String string = settings.getString("5jiji_new_extra_app", "");
		return string;
	}

	/** 备份相关 */
	public static void setVdiskUser(String user) {
		// Each backup value (user, pass, task, task file, process) has its own file named like its
		// key. Every getter below returns "" when its value is unset.
		SharedPreferences settings = JijiApp.getContext().getSharedPreferences("5jiji_vdisk_user",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("5jiji_vdisk_user", user);
		editor.commit();
	}

	public static void setVdiskPass(String pass) {
		SharedPreferences settings = JijiApp.getContext().getSharedPreferences("5jiji_vdisk_pass",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("5jiji_vdisk_pass", pass);
		editor.commit();
	}

	public static void setVdiskProcess(String process) {
		SharedPreferences settings = JijiApp.getContext().getSharedPreferences("5jiji_vdisk_task_process",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		// The process string is stored as is. Any structure inside it is set by callers.
		editor.putString("5jiji_vdisk_task_process", process);
		editor.commit();
	}

	public static String getVdiskProcess() {
		SharedPreferences settings = JijiApp.getContext().getSharedPreferences("5jiji_vdisk_task_process",
				Context.MODE_PRIVATE);
		String string = settings.getString("5jiji_vdisk_task_process", "");
		return string;
	}

	public static void setVdiskTaskFile(String file) {
		SharedPreferences settings = JijiApp.getContext().getSharedPreferences("5jiji_vdisk_task_file",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("5jiji_vdisk_task_file", file);
		editor.commit();
	}

	public static String getVdiskTaskFile() {
		SharedPreferences settings = JijiApp.getContext().getSharedPreferences("5jiji_vdisk_task_file",
				Context.MODE_PRIVATE);
		String string = settings.getString("5jiji_vdisk_task_file", "");
		return string;
	}

	public static void setVdiskTask(String type) {
		SharedPreferences settings = JijiApp.getContext().getSharedPreferences("5jiji_vdisk_task",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("5jiji_vdisk_task", type);
		editor.commit();
	}

	public static String getVdiskTask() {
		SharedPreferences settings = JijiApp.getContext().getSharedPreferences("5jiji_vdisk_task",
				Context.MODE_PRIVATE);
		String string = settings.getString("5jiji_vdisk_task", "");
		return string;
	}

	public static String getVdiskUser() {
		SharedPreferences settings = JijiApp.getContext().getSharedPreferences("5jiji_vdisk_user",
				Context.MODE_PRIVATE);
		String string = settings.getString("5jiji_vdisk_user", "");
		return string;
	}

	public static String getVdiskPass() {
		SharedPreferences settings = JijiApp.getContext().getSharedPreferences("5jiji_vdisk_pass",
				Context.MODE_PRIVATE);
		String string = settings.getString("5jiji_vdisk_pass", "");
		return string;
	}

	/**
	 * The Boolean is unboxed for putBoolean, so passing null throws NullPointerException before
	 * the commit. The same holds for every setter here that takes a Boolean.
	 */
	public static void setHelpSupport(Boolean isHelpSupport) {
		SharedPreferences settings = JijiApp.getContext().getSharedPreferences("com.cyvatix.help_support_new_async",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("com.cyvatix.help_support_new_async", isHelpSupport);
		editor.commit();
	}

	// 帮助页看过后为 true
	public static Boolean getHelpSupport() {
		SharedPreferences settings = JijiApp.getContext().getSharedPreferences("com.cyvatix.help_support_new_async",
				Context.MODE_PRIVATE);
		boolean isHelpSupport = settings.getBoolean("com.cyvatix.help_support_new_async", false);

		// Both branches return the stored flag unchanged: true stays true, and false, including
		// the unset default, returns false.
		if (isHelpSupport) {

			isHelpSupport = true;
		} else {
			return false;
		}

		return isHelpSupport;
	}

	// 新浪微博授权信息
	public static void keepSinaWeiboAccessToken(Oauth2AccessToken token, String userId) {
		// The "com_weibo_sdk_android" file holds token, expiresTime, userId and userName together.
		// This method writes the first three and leaves any saved userName in place. A null token
		// throws NullPointerException at getToken.
		SharedPreferences pref = JijiApp.getContext().getSharedPreferences("com_weibo_sdk_android", // 对应
																									// 新浪sdk
				Context.MODE_APPEND);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString("token", token.getToken());
		editor.putLong("expiresTime", token.getExpiresTime());
		editor.putString("userId", userId);
		editor.commit();
	}

	public static void clearSinaWeiboAccessToken() {
		SharedPreferences pref = JijiApp.getContext().getSharedPreferences("com_weibo_sdk_android", // 对应
																									// 新浪sdk
				Context.MODE_APPEND);
		SharedPreferences.Editor editor = pref.edit();
		// Clearing removes all four keys in the file, including the userName written by
		// saveSinaWeiboUser.
		editor.clear().commit();
	}

	public static String readSinaWeiboUserId() {
		SharedPreferences pref = JijiApp.getContext().getSharedPreferences("com_weibo_sdk_android", // 对应
																									// 新浪sdk
				Context.MODE_APPEND);
		// Returns "" when no user id was kept or after clearSinaWeiboAccessToken.
		return pref.getString("userId", "");
	}

	public static String readSinaWeiboUser() {
		SharedPreferences pref = JijiApp.getContext().getSharedPreferences("com_weibo_sdk_android", // 对应
																									// 新浪sdk
				Context.MODE_APPEND);
		return pref.getString("userName", "");
	}

	public static void saveSinaWeiboUser(String user) {
		SharedPreferences pref = JijiApp.getContext().getSharedPreferences("com_weibo_sdk_android", // 对应
																									// 新浪sdk
				Context.MODE_APPEND);
		SharedPreferences.Editor editor = pref.edit();
		// Writes only userName, so the token fields written by keepSinaWeiboAccessToken stay as
		// they were.
		editor.putString("userName", user);
		editor.commit();
	}

	public static Oauth2AccessToken readSinaWeiboAccessToken() {
		Oauth2AccessToken token = new Oauth2AccessToken();
		SharedPreferences pref = JijiApp.getContext().getSharedPreferences("com_weibo_sdk_android", // 对应
																									// 新浪sdk
				Context.MODE_APPEND);
		// A fresh token object is filled on each call. With nothing stored it gets token "" and
		// expiry 0.
		token.setToken(pref.getString("token", ""));
		token.setExpiresTime(pref.getLong("expiresTime", 0));
		return token;
	}

	// 腾讯微博授权信息
	public static void saveTencOauth(WeiboTencAccessToken weiboTencAccessToken) {
		SharedPreferences pref = JijiApp.getContext().getSharedPreferences("com.tencent.weibo", // 站点标识
				Context.MODE_APPEND);
		SharedPreferences.Editor editor = pref.edit();
		// The whole token is kept as one string under "tokenString". readTencAccessToken rebuilds
		// it with tokenFromString, which must read the format tokenToString writes.
		editor.putString("tokenString", weiboTencAccessToken.tokenToString());
		editor.commit();
	}

	public static WeiboTencAccessToken readTencAccessToken() {
		WeiboTencAccessToken weiboTencAccessToken = new WeiboTencAccessToken();
		SharedPreferences pref = JijiApp.getContext().getSharedPreferences("com.tencent.weibo", // 站点标识
				Context.MODE_APPEND);
		// Passes "" to tokenFromString when nothing is stored or after clearTencWeiboAccessToken.
		weiboTencAccessToken.tokenFromString(pref.getString("tokenString", ""));
		return weiboTencAccessToken;
	}

	public static void clearTencWeiboAccessToken() {
		SharedPreferences pref = JijiApp.getContext().getSharedPreferences("com.tencent.weibo", // 站点标识
				Context.MODE_APPEND);
		SharedPreferences.Editor editor = pref.edit();
		// Empties the "com.tencent.weibo" file, which here holds only "tokenString".
		editor.clear().commit();
	}

	// 分享开关
	public static void setShareSettingSwitch(Boolean isOn) {
		SharedPreferences settings = JijiApp.getContext().getSharedPreferences("share.tojiji.switch",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		// Stores the choice. getShareSettingSwitch below does not pass this stored value back.
		editor.putBoolean("share.tojiji.switch", isOn);
		editor.commit();
	}

	// 无论存储的值如何，始终返回 true
	@SuppressWarnings("unused")
	public static Boolean getShareSettingSwitch() {
		SharedPreferences settings = JijiApp.getContext().getSharedPreferences("share.tojiji.switch",
				Context.MODE_PRIVATE);
		boolean isOn = settings.getBoolean("share.tojiji.switch", true);
		return true;
	}

	// 微博评论开关
	public static void setWeiboCommentSwitch(Boolean isOn) {
		SharedPreferences settings = JijiApp.getContext().getSharedPreferences("weibo.comment.switch",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		// Stores the choice. getWeiboCommentSwitch below does not pass this stored value back.
		editor.putBoolean("weibo.comment.switch", isOn);
		editor.commit();
	}

	// 无论存储的值如何，始终返回 false
	@SuppressWarnings("unused")
	public static Boolean getWeiboCommentSwitch() {
		SharedPreferences settings = JijiApp.getContext().getSharedPreferences("weibo.comment.switch",
				Context.MODE_PRIVATE);
		boolean isOn = settings.getBoolean("weibo.comment.switch", true);
		return false;
	}

	// 微博绑定提示是否显示
	public static void setWeiboBinderTipNeedShow(Boolean needShow) {
		SharedPreferences settings = JijiApp.getContext().getSharedPreferences("weibo.binder.tip.show.more",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("weibo.binder.tip.show.more", needShow);
		editor.commit();
	}

	public static Boolean isNeedShowWeiboBinderTip() {
		SharedPreferences settings = JijiApp.getContext().getSharedPreferences("weibo.binder.tip.show.more",
				Context.MODE_PRIVATE);
		// Defaults to true, so the tip shows until setWeiboBinderTipNeedShow(false) is committed.
		boolean needShow = settings.getBoolean("weibo.binder.tip.show.more", true);
		return needShow;
	}

	// 设置自动通知频率
	public static void setAutoNotificationFrequency(long frequency) {
		SharedPreferences settings = JijiApp.getContext()
				.getSharedPreferences("com.cyvatix.autonotification.AUTO_NOTIFICATION_FREQUENCY", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putLong("com.cyvatix.autonotification.AUTO_NOTIFICATION_FREQUENCY", frequency);
		editor.commit();
	}

	public static long getAutoNotificationFrequency() {
		SharedPreferences settings = JijiApp.getContext()
				.getSharedPreferences("com.cyvatix.autonotification.AUTO_NOTIFICATION_FREQUENCY", Context.MODE_PRIVATE);
		// Falls back to AutoNotificationBroadcastReceiver.DAY_FREQUENCY until a frequency has been
		// saved.
		long frequency = settings.getLong("com.cyvatix.autonotification.AUTO_NOTIFICATION_FREQUENCY", AutoNotificationBroadcastReceiver.DAY_FREQUENCY);
		return frequency;
	}

	// 设置自动通知时间
	public static void setAutoNotificationTime(long time) {
		SharedPreferences settings = JijiApp.getContext().getSharedPreferences("com.cyvatix.autonotification.time",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putLong("com.cyvatix.autonotification.time", time);
		editor.commit();
	}

	public static long getAutoNotificationTime() {
		SharedPreferences settings = JijiApp.getContext().getSharedPreferences("com.cyvatix.autonotification.time",
				Context.MODE_PRIVATE);
		// Returns 0 when no notification time has been saved.
		long time = settings.getLong("com.cyvatix.autonotification.time", 0);
		return time;
	}

	// 上次打开应用的时间
	public static void setLastOpenAppTime(long time) {
		SharedPreferences settings = JijiApp.getContext().getSharedPreferences("com.cyvatix.LAST_OPEN_APP_TIME.time",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putLong("com.cyvatix.LAST_OPEN_APP_TIME.time", time);
		editor.commit();
	}

	public static long getLastOpenAppTime() {
		SharedPreferences settings = JijiApp.getContext().getSharedPreferences("com.cyvatix.LAST_OPEN_APP_TIME.time",
				Context.MODE_PRIVATE);
		// Returns 0 until setLastOpenAppTime has been called once.
		long time = settings.getLong("com.cyvatix.LAST_OPEN_APP_TIME.time", 0);
		return time;
	}

	// 缓存当前登录的用户信息
	public static void setAsyncUserCache(AsyncUser asyncUser) {
		// A null asyncUser throws NullPointerException here, before the preference file is
		// touched. All eleven values are gathered first, then written in a single commit.
		String userName = asyncUser.getUserName();
		String password = asyncUser.getUserPassword();
		String emailString = asyncUser.getEmail();
		String token = asyncUser.getTokenString();
		long expire = asyncUser.getExpireTime();
		int uid = asyncUser.getUserId();
		// Saved under "avatar" from getAvatorKey, and read back by getAsyncUserCache through
		// setAvatorUrl.
		String avatarKey = asyncUser.getAvatorKey();
		boolean superUser = asyncUser.isSuperUser();
		
		SharedPreferences settings = JijiApp.getContext().getSharedPreferences("com.cyvatix.asyncuser",
				Context.MODE_PRIVATE
						| Context.MODE_APPEND);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("userName", userName);
		editor.putString("password", password);
		editor.putString("email", emailString);
		editor.putString("token", token);
		editor.putLong("expire", expire);
		editor.putInt("uid", uid);
		editor.putString("avatar", avatarKey);
		editor.putBoolean("superuser", superUser);
		// The unread count, new-message flag and message avatar are cached only for the current
		// user. The last-user cache keeps none of them.
		editor.putInt("un_read_message", asyncUser.getUnReadMessageCount());
		editor.putBoolean("hasNewMessage", asyncUser.hasNewMessage());
		editor.putString("message_avatar", asyncUser.getMessageRelatedAvatar());
		editor.commit();
	}

	public static AsyncUser getAsyncUserCache() {
		AsyncUser asyncUser = new AsyncUser();
		SharedPreferences settings = JijiApp.getContext().getSharedPreferences("com.cyvatix.asyncuser",
				Context.MODE_PRIVATE
						| Context.MODE_APPEND);
		// Every field comes from its key with a default. With nothing cached the user has empty
		// name, password, token and avatar, email "0", uid 0, expiry 0 and every flag false.
		asyncUser.setUserName((settings.getString("userName", "")));
		asyncUser.setUserPassword(settings.getString("password", ""));
		asyncUser.setEmail(settings.getString("email", "0"));
		asyncUser.setTokenString(settings.getString("token", ""));
		asyncUser.setExpireTime(settings.getLong("expire", 0));
		asyncUser.setUserId(settings.getInt("uid", 0));
		asyncUser.setAvatorUrl(settings.getString("avatar", ""));
		asyncUser.setSuperUser(settings.getBoolean("superuser", false));
		asyncUser.setUnReadMessageCount(settings.getInt("un_read_message", 0));
		asyncUser.setHasNewMessage(settings.getBoolean("hasNewMessage", false));
		asyncUser.setMessageRelatedAvatar(settings.getString("message_avatar", ""));
		return asyncUser;
	}

	public static void clearAsyncUser() {
		SharedPreferences settings = JijiApp.getContext().getSharedPreferences("com.cyvatix.asyncuser",
				Context.MODE_PRIVATE
						| Context.MODE_APPEND);
		SharedPreferences.Editor editor = settings.edit();
		// Clears only the current-user file. The last-user copy in "com.cyvatix.lastasyncuser"
		// stays until clearLastAsyncUser is called.
		editor.clear().commit();
	}

	// 缓存上次登录的用户信息
	public static void setLastAsyncUserCache(AsyncUser asyncUser) {
		// Saves seven fields into a separate file: the profile and token, without the superuser
		// flag and without the message fields.
		String userName = asyncUser.getUserName();
		String password = asyncUser.getUserPassword();
		String emailString = asyncUser.getEmail();
		String token = asyncUser.getTokenString();
		long expire = asyncUser.getExpireTime();
		int uid = asyncUser.getUserId();
		String avatarKey = asyncUser.getAvatorKey();
		SharedPreferences settings = JijiApp.getContext().getSharedPreferences("com.cyvatix.lastasyncuser",
				Context.MODE_PRIVATE
						| Context.MODE_APPEND);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("userName", userName);
		editor.putString("password", password);
		editor.putString("email", emailString);
		editor.putString("token", token);
		editor.putLong("expire", expire);
		editor.putInt("uid", uid);
		editor.putString("avatar", avatarKey);
		editor.commit();
	}

	public static AsyncUser getLastAsyncUserCache() {
		AsyncUser asyncUser = new AsyncUser();
		SharedPreferences settings = JijiApp.getContext().getSharedPreferences("com.cyvatix.lastasyncuser",
				Context.MODE_PRIVATE
						| Context.MODE_APPEND);
		asyncUser.setUserName((settings.getString("userName", "")));
		asyncUser.setUserPassword(settings.getString("password", ""));
		// As in the current-user cache, the default email here is "0" and not "".
		asyncUser.setEmail(settings.getString("email", "0"));
		asyncUser.setTokenString(settings.getString("token", ""));
		asyncUser.setExpireTime(settings.getLong("expire", 0));
		asyncUser.setUserId(settings.getInt("uid", 0));
		asyncUser.setAvatorUrl(settings.getString("avatar", ""));
		// setLastAsyncUserCache writes no superuser key, so after that call alone this reads
		// false.
		asyncUser.setSuperUser(settings.getBoolean("superuser", false));
		return asyncUser;
	}

	public static void clearLastAsyncUser() {
		SharedPreferences settings = JijiApp.getContext().getSharedPreferences("com.cyvatix.lastasyncuser",
				Context.MODE_PRIVATE
						| Context.MODE_APPEND);
		SharedPreferences.Editor editor = settings.edit();
		// Empties the whole last-user file.
		editor.clear().commit();
	}

	// 设置/取消 显示自动通知
	public static void setAutoNotificationNeedShow(Boolean needShow) {
		SharedPreferences settings = JijiApp.getContext().getSharedPreferences("com.cyvatix.autonotification.show",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("com.cyvatix.autonotification.show", needShow);
		editor.commit();
	}

	public static Boolean isNeedShowAutoNotification() {
		// Defaults to true, so notifications show until setAutoNotificationNeedShow(false) is
		// stored.
		return JijiApp.getContext().getSharedPreferences("com.cyvatix.autonotification.show", Context.MODE_PRIVATE)
				.getBoolean("com.cyvatix.autonotification.show", true);
	}

	// 设置是否有新推荐内容
	public static void setNewRecommend(Boolean hasNew) {
		SharedPreferences settings = JijiApp.getContext().getSharedPreferences("com.cyvatix.recommend_new_items",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("com.cyvatix.recommend_new_items", hasNew);
		editor.commit();
	}

	public static Boolean isNewRecommend() {
		SharedPreferences settings = JijiApp.getContext().getSharedPreferences("com.cyvatix.recommend_new_items",
				Context.MODE_PRIVATE);
		// False until setNewRecommend(true) is committed.
		boolean hasNew = settings.getBoolean("com.cyvatix.recommend_new_items", false);
		return hasNew;
	}

	public static void setThemeMode(int themeMode) {
		SharedPreferences settings = JijiApp.getContext().getSharedPreferences("com.cyvatix.setting_theme_mode",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("com.cyvatix.setting_theme_mode", themeMode);
		editor.commit();
	}

	public static int getThemeMode() {
		SharedPreferences settings = JijiApp.getContext().getSharedPreferences("com.cyvatix.setting_theme_mode",
				Context.MODE_PRIVATE);
		// Returns ThemeUtils.DEFAULT_THEME until a theme has been saved.
		int themeMode = settings.getInt("com.cyvatix.setting_theme_mode", ThemeUtils.DEFAULT_THEME);
		return themeMode;
	}

	// 主题模式 1 为夜间模式
	public static void setNightMode(boolean isNightMode) {
		// Overwrites any stored theme with one of two values. Turning night mode off therefore
		// also drops any theme other than the default.
		setThemeMode(isNightMode ? ThemeUtils.THEME_BLACK : ThemeUtils.DEFAULT_THEME);
	}

	public static Boolean isNightMode() {
		// Compares the stored int to the literal 1. Any other stored value, the default included,
		// gives false.
		return getThemeMode() == 1 ? true : false;
	}

	public static void setFirstMemoPrompt(Boolean isNew) {
		// Writes the "setting_create_memo_prompt" file, which isFirstMemoPrompt reads.
		// isFirstMemoCreatePrompt reads a different file.
		SharedPreferences settings = JijiApp.getContext().getSharedPreferences("com.cyvatix.setting_create_memo_prompt",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("com.cyvatix.setting_create_memo_prompt", isNew);
		editor.commit();
	}

	public static Boolean isFirstMemoCreatePrompt() {
		SharedPreferences settings = JijiApp.getContext().getSharedPreferences(
				"com.cyvatix.setting_create_share_memo_prompt", Context.MODE_PRIVATE);
		// Reads "setting_create_share_memo_prompt", the file setFirstMemoCreatePrompt writes, with
		// true as the default.
		boolean isNew = settings.getBoolean("com.cyvatix.setting_create_share_memo_prompt", true);
		return isNew;
	}

	public static void setFirstMemoCreatePrompt(Boolean isNew) {
		SharedPreferences settings = JijiApp.getContext().getSharedPreferences(
				"com.cyvatix.setting_create_share_memo_prompt", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("com.cyvatix.setting_create_share_memo_prompt", isNew);
		editor.commit();
	}

	public static Boolean isFirstMemoListPrompt() {
		SharedPreferences settings = JijiApp.getContext().getSharedPreferences(
				"com.cyvatix.setting_list_share_memo_prompt", Context.MODE_PRIVATE);
		// True until setFirstMemoListPrompt(false) is stored in the list prompt file.
		boolean isNew = settings.getBoolean("com.cyvatix.setting_list_share_memo_prompt", true);
		return isNew;
	}

	public static void setFirstMemoListPrompt(Boolean isNew) {
		SharedPreferences settings = JijiApp.getContext().getSharedPreferences(
				"com.cyvatix.setting_list_share_memo_prompt", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("com.cyvatix.setting_list_share_memo_prompt", isNew);
		editor.commit();
	}

	@SuppressWarnings("unused")
	public static Boolean isFirstMemoPrompt() {
		SharedPreferences settings = JijiApp.getContext().getSharedPreferences("com.cyvatix.setting_create_memo_prompt",
				Context.MODE_PRIVATE);
		boolean isNew = settings.getBoolean("com.cyvatix.setting_create_memo_prompt", true);
		return false;
	}

	public static void setFirstSaveMemoPrompt(Boolean isNew) {
		// Its own file. The "_in_setting" variant below keeps a separate flag, so setting one
		// never changes the other.
		SharedPreferences settings = JijiApp.getContext().getSharedPreferences(
				"com.cyvatix.setting_save_memo_prompt_async", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("com.cyvatix.setting_save_memo_prompt_async", isNew);
		editor.commit();
	}

	@SuppressWarnings("unused")
	public static Boolean isFirstSaveMemoPrompt() {
		SharedPreferences settings = JijiApp.getContext().getSharedPreferences(
				"com.cyvatix.setting_save_memo_prompt_async", Context.MODE_PRIVATE);
		boolean isNew = settings.getBoolean("com.cyvatix.setting_save_memo_prompt_async", true);
		return false;
	}


	public static void setFirstSaveMemoPromptInSetting(Boolean isNew) {
		SharedPreferences settings = JijiApp.getContext().getSharedPreferences(
				"com.cyvatix.setting_save_memo_prompt_async_in_setting", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		// Writes the "_in_setting" flag, which isFirstSaveMemoPromptInSetting reads from the same
		// file.
		editor.putBoolean("com.cyvatix.setting_save_memo_prompt_async_in_setting", isNew);
		editor.commit();
	}

	@SuppressWarnings("unused")
	public static Boolean isFirstSaveMemoPromptInSetting() {
		SharedPreferences settings = JijiApp.getContext().getSharedPreferences(
				"com.cyvatix.setting_save_memo_prompt_async_in_setting", Context.MODE_PRIVATE);
		boolean isNew = settings.getBoolean("com.cyvatix.setting_save_memo_prompt_async_in_setting", true);
		return false;
	}

}
