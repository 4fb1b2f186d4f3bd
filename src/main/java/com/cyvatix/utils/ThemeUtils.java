package com.cyvatix.utils;

import android.app.Activity;

import com.cyvatix.R;
import com.cyvatix.models.others.Setting;

/**
 * The app's three themes and the drawables that differ between them. The theme mode is kept in
 * Setting: 0 normal, 1 night (black), any other value pink.
 */
public class ThemeUtils {

	public static final int DEFAULT_THEME = 0;
	public static final int THEME_BLACK = 1;
	public static final int THEME_PINK = 2;

	/**
	 * Must run before the activity's super.onCreate, so that the window is built with the theme.
	 */
	public static void onActivityCreateSetTheme(Activity activity) {
		activity.setTheme(pick(R.style.AppTheme_Normal, R.style.AppTheme_Black,
				R.style.AppTheme_Pink));
	}

	public static int getsTheme() {
		return Setting.getThemeMode();
	}

	/**
	 * True unless the night theme is on: the pink theme uses the normal (light) resources.
	 */
	public static boolean isNormalMode() {
		return getsTheme() != THEME_BLACK;
	}

	/** The normal, black or pink value, after the current theme */
	private static int pick(int normal, int black, int pink) {
		int theme = getsTheme();
		if (theme == DEFAULT_THEME) {
			return normal;
		}
		return theme == THEME_BLACK ? black : pink;
	}

	public static int getHeaderReturnButton() {
		return pick(R.drawable.btn_nav_return, R.drawable.black_btn_nav_return,
				R.drawable.pink_btn_nav_return);
	}

	public static int getHeaderCancelButton() {
		return pick(R.drawable.btn_nav_cancel, R.drawable.black_btn_nav_cancel,
				R.drawable.pink_btn_nav_cancel);
	}

	public static int getAddFavorButton() {
		return pick(R.drawable.img_btn_share_like, R.drawable.black_img_btn_share_like,
				R.drawable.pink_img_btn_share_like);
	}

	public static int getAppIcon() {
		return pick(R.drawable.memo_app_logo, R.drawable.black_memo_app_logo,
				R.drawable.pink_memo_app_logo);
	}

	public static int getDefaultUserIcon() {
		return pick(R.drawable.img_default_avatar, R.drawable.black_img_default_avatar,
				R.drawable.pink_img_default_avatar);
	}

	public static int getDefaultRecommendIcon() {
		return pick(R.drawable.img_default_recommend, R.drawable.black_img_default_recommend,
				R.drawable.pink_img_default_recommend);
	}

	public static int getPasswordNormal() {
		return pick(R.drawable.img_passwd_normal, R.drawable.black_img_passwd_normal,
				R.drawable.pink_img_passwd_normal);
	}

	public static int getPasswordHightlight() {
		return pick(R.drawable.img_passwd_highlight, R.drawable.black_img_passwd_highlight,
				R.drawable.pink_img_passwd_highlight);
	}

	public static int getPasswordError() {
		return pick(R.drawable.img_passwd_error, R.drawable.black_img_passwd_error,
				R.drawable.pink_img_passwd_error);
	}

	/**
	 * The weather icon of a day header; weatherIndex indexes Setting's weather tables.
	 */
	public static int getDetailWhetherRes(int weatherIndex) {
		return pick(Setting.weatherImgIdsSelect[weatherIndex], Setting.blackWeatherImgIds[weatherIndex],
				Setting.pinkWeatherImgIds[weatherIndex]);
	}
}
