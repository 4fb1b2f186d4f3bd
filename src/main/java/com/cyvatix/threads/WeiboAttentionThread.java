/*
 * Follows fixed accounts on Sina and/or Tencent Weibo with the stored access tokens. Each platform
 * runs only when its flag is set and its saved session is valid. Results are only logged; the
 * caller is told nothing.
 */
package com.cyvatix.threads;

import android.util.Log;

import com.cyvatix.models.others.Setting;
import com.cyvatix.modules.share.WeiboTencAccessToken;
import com.cyvatix.utils.WeiboTencentUtil;
import com.tencent.weibo.api.FriendsAPI;
import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.WeiboException;
import com.weibo.sdk.android.api.FriendshipsAPI;
import com.weibo.sdk.android.net.RequestListener;

import java.io.IOException;

/**
 * 用已保存的授权关注应用的官方微博（新浪和/或腾讯）。
 */
public class WeiboAttentionThread extends Thread {

	private static final String TAG = "WeiboAttentionThread";
	// 应用的官方微博账号
	public static final long SINA_ATTENTION_UID = 0L;
	public static final String SINA_ATTENTION_NAME = "YOUR_SINA_ACCOUNT_NAME";
	public static final String TENC_ATTENTION_NAME = "YOUR_TENCENT_ACCOUNT_NAME";

	private boolean isAttentionSina;
	private boolean isAttentionTenc;

	public WeiboAttentionThread(boolean isAttentionSina, boolean isAttentionTenc) {
		this.isAttentionSina = isAttentionSina;
		this.isAttentionTenc = isAttentionTenc;
	}

	@Override
	public void run() {
		super.run();
		if (isAttentionSina) {
			Oauth2AccessToken accessToken = Setting.readSinaWeiboAccessToken();
			if (accessToken.isSessionValid()) {
				// The Sina SDK reports the outcome through this listener rather than a return
				// value. Each of its three paths only writes a log line.
				new FriendshipsAPI(accessToken).create(SINA_ATTENTION_UID, SINA_ATTENTION_NAME,
						new RequestListener() {
							@Override
							public void onComplete(String response) {
								Log.d(TAG, "Sina attention: " + response);
							}

							@Override
							public void onIOException(IOException e) {
								Log.d(TAG, "Sina attention failed: " + e.getMessage());
							}

							@Override
							public void onError(WeiboException e) {
								Log.d(TAG, "Sina attention failed: " + e.getMessage());
							}
						});
			}
		}
		if (isAttentionTenc) {
			WeiboTencAccessToken tencAccessToken = Setting.readTencAccessToken();
			// An invalid saved Tencent session skips the call entirely without logging.
			if (tencAccessToken.isSessionValid()) {
				FriendsAPI friendsAPI = new FriendsAPI("2.a");
				try {
					// The add result is logged as returned. Any exception is caught, so a Tencent
					// failure neither ends the thread nor skips the shutdown below.
					Log.d(TAG, "Tencent attention: " + friendsAPI.add(
							WeiboTencentUtil.getOAuthV2(tencAccessToken), "json", TENC_ATTENTION_NAME, ""));
				} catch (Exception e) {
					Log.d(TAG, "Tencent attention failed: " + e.getMessage());
				}
				// Reached on both the success path and the caught-exception path, so the
				// connection is released either way.
				friendsAPI.shutdownConnection();
			}
		}
	}
}
