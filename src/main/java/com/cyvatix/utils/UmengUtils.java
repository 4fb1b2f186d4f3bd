/*
 * Checks that WeChat can be used through the given IWXAPI before sharing, and shows a toast when
 * it cannot, which ToastUtil posts to the main thread if this runs off it.
 */
package com.cyvatix.utils;

import android.content.Context;

import com.cyvatix.R;
import com.tencent.mm.sdk.openapi.IWXAPI;

/**
 * 分享相关的检查。
 */
public class UmengUtils {

	/**
	 * 微信已安装且支持分享接口时返回true，否则提示用户并返回false。
	 */
	public static boolean isWXAppInstalledAndSupported(Context context, IWXAPI api) {
		boolean isSupported = api.isWXAppInstalled() && api.isWXAppSupportAPI();
		if (!isSupported) {
			ToastUtil.showMessage(context, R.string.wechat_not_installed);
		}
		return isSupported;
	}
}
