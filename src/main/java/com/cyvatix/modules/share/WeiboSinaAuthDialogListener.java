/*
 * Handles the result of the Sina Weibo OAuth dialog. On success it stores the returned token and
 * user id through Setting. When built with isNeedRequestUser, it then looks up the account through
 * UsersAPI, saves the user's name, shows a toast and asks a WeiboAccountActivity host to refresh.
 * The error, cancel and exception callbacks only show toasts through the application context, so
 * they need no activity.
 */
package com.cyvatix.modules.share;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

import com.cyvatix.JijiApp;
import com.cyvatix.R;
import com.cyvatix.WeiboAccountActivity;
import com.cyvatix.models.others.Setting;
import com.cyvatix.utils.ToastUtil;
import com.cyvatix.utils.WeiboSinaUtil;
import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.WeiboAuthListener;
import com.weibo.sdk.android.WeiboDialogError;
import com.weibo.sdk.android.WeiboException;
import com.weibo.sdk.android.api.UsersAPI;
import com.weibo.sdk.android.net.RequestListener;

import java.io.IOException;

public class WeiboSinaAuthDialogListener implements WeiboAuthListener {
	/**
	 * Optional host. It stays null for the no-arg and boolean-only constructors, and then a
	 * successful user lookup skips the UI refresh.
	 */
	private Activity mActivity = null;
	/**
	 * When false, onComplete only saves the token: no profile request, success toast or refresh
	 * follows.
	 */
	private boolean isNeedRequestUser = false;

	public WeiboSinaAuthDialogListener(Activity act) {
		mActivity = act;
	}

	public WeiboSinaAuthDialogListener() {
		mActivity = null;
	}

	public WeiboSinaAuthDialogListener(boolean isNeedRequestUser) {
		mActivity = null;
		this.isNeedRequestUser = isNeedRequestUser;
	}
	
	public WeiboSinaAuthDialogListener(Activity act, boolean isNeedRequestUser) {
		mActivity = act;
		this.isNeedRequestUser = isNeedRequestUser;
	}

	@Override
	public void onComplete(Bundle values) {
		// Access Token
		String token = values.getString("access_token");
		String expires_in = values.getString("expires_in");
		String userIdString = values.getString("uid");

		// save to the cache
		Oauth2AccessToken accessToken = new Oauth2AccessToken(token, expires_in);
		// The token is persisted before any network call, so it is kept even if the profile lookup
		// below fails.
		Setting.keepSinaWeiboAccessToken(accessToken, userIdString);

		if (isNeedRequestUser) {
			UsersAPI usersAPI = new UsersAPI(accessToken);
			// Long.parseLong throws NumberFormatException if the bundle's uid is missing or not
			// numeric, which ends the lookup after the token was already saved.
			usersAPI.show(Long.parseLong(userIdString), new RequestListener() {
				@Override
				public void onIOException(IOException arg0) {
					ToastUtil.showMessage(JijiApp.getContext(), R.string.weibo_get_userinfo_fail);
				}

				@Override
				public void onError(WeiboException arg0) {
					ToastUtil.showMessage(JijiApp.getContext(), R.string.weibo_get_userinfo_fail);
				}

				@Override
				public void onComplete(String arg0) {
					String userNameString = WeiboSinaUtil.getResponseValue("name", arg0);
					Setting.saveSinaWeiboUser(userNameString);
					ToastUtil.showMessage(JijiApp.getContext(), R.string.weibo_auth_success);
					if (mActivity != null) {
						// runOnUiThread posts refreshUi to the UI thread, whichever thread
						// delivered the response.
						mActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (mActivity instanceof WeiboAccountActivity) {
									((WeiboAccountActivity) mActivity).refreshUi();
								}
							}
						});
					}
				}
			});
		}
	}

	@Override
	public void onError(WeiboDialogError e) {
		ToastUtil.showMessage(JijiApp.getContext(), R.string.weibo_auth_fail);
	}

	@Override
	public void onCancel() {
		Toast.makeText(JijiApp.getContext(), "Auth cancel", Toast.LENGTH_LONG).show();
	}

	@Override
	public void onWeiboException(WeiboException e) {
		Toast.makeText(JijiApp.getContext(), "Auth exception : " + e.getMessage(), Toast.LENGTH_LONG).show();
	}

}
