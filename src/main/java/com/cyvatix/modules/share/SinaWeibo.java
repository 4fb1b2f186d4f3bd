/*
 * Keeps one wrapper around the SDK's Weibo object and rebuilds it whenever the SDK hands back a
 * different instance for the key and URL. authorize runs the SDK flow only from the
 * account-binding screen. Anywhere else it opens that screen for a result.
 */
package com.cyvatix.modules.share;

import android.app.Activity;
import android.content.Intent;

import com.cyvatix.WeiboAccountActivity;
import com.weibo.sdk.android.Weibo;
import com.weibo.sdk.android.WeiboAuthListener;

/**
 * 新浪微博授权入口。在应用的绑定页面（WeiboAccountActivity）中打开新浪授权对话框，结果交给监听器；
 * 在其他页面则跳转到绑定页面，绑定页面授权后以 requestCode 12、resultCode 2 返回，
 * extra "weiboattention" 表示是否关注应用的官方微博。
 */
public class SinaWeibo {
	public static final String SINA_APP_KEY = "YOUR_SINA_APP_KEY";
	public static final String SINA_REDIRECT_URL = "http://sns.whalecloud.com/sina2/callback";
	// 应用回调页面
	public static final int REQUEST_AUTHORIZE = 12;
	public static final int RESULT_AUTHORIZED = 2;

	private static SinaWeibo sInstance;
	private Weibo mWeibo;

	private SinaWeibo(Weibo weibo) {
		mWeibo = weibo;
	}

	/**
	 * Synchronized, so two threads cannot both build a wrapper at once.
	 */
	public static synchronized SinaWeibo getInstance(String appKey, String redirectUrl) {
		Weibo weibo = Weibo.getInstance(appKey, redirectUrl);
		// Compared by identity: if Weibo.getInstance returns a new object, the wrapper is replaced
		// so it never holds a stale one.
		if (sInstance == null || sInstance.mWeibo != weibo) {
			sInstance = new SinaWeibo(weibo);
		}
		return sInstance;
	}

	public void authorize(Activity activity, WeiboAuthListener listener) {
		if (activity instanceof WeiboAccountActivity) {
			mWeibo.authorize(activity, listener);
		} else {
			// 跳转到应用，由绑定页面保存授权
			Intent intent = new Intent(activity, WeiboAccountActivity.class);
			intent.putExtra(WeiboAccountActivity.KEY_WEIBO_TYPE, WeiboAccountActivity.TYPE_SINA);
			// The caller receives the outcome in onActivityResult under REQUEST_AUTHORIZE.
			activity.startActivityForResult(intent, REQUEST_AUTHORIZE);
		}
	}
}
