/*
 * Shows whether the Sina and Tencent accounts are bound, and binds or unbinds them. refreshUi
 * updates each row's model and view together from the stored tokens, and every bind or unbind path
 * ends by calling it. Sina authorisation runs through the Sina SDK callback. Tencent authorisation
 * runs through a web view started for a result; the user name is then fetched on a worker thread,
 * and the token is saved only if a name was found. When opened with a platform type, the screen
 * binds that platform at once and closes when that attempt ends.
 */
package com.cyvatix;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.cyvatix.models.db.WeiboAccountModel;
import com.cyvatix.models.others.Setting;
import com.cyvatix.modules.share.SinaWeibo;
import com.cyvatix.modules.share.WeiboSinaAuthDialogListener;
import com.cyvatix.modules.share.WeiboTencAccessToken;
import com.cyvatix.utils.StringUtils;
import com.cyvatix.utils.ThemeUtils;
import com.cyvatix.utils.ToastUtil;
import com.cyvatix.utils.WeiboTencentUtil;
import com.cyvatix.views.NavBar;
import com.cyvatix.views.WeiboAccountView;
import com.tencent.weibo.api.UserAPI;
import com.tencent.weibo.oauthv2.OAuthV2;
import com.tencent.weibo.webview.OAuthV2AuthorizeWebView;
import com.weibo.sdk.android.Oauth2AccessToken;

/**
 * 微博账号绑定页面：新浪和腾讯两行，未绑定的点击后授权，已绑定的点击后解除绑定；
 * 可选择同时关注应用的官方微博。
 * 带 extra com.cyvatix.weibo.type（0 腾讯，1 新浪）打开时直接授权该平台，完成后返回：
 * 新浪以 resultCode 2 和 extra "weiboattention" 返回，由调用页面读取用户名并关注；腾讯以 RESULT_OK 返回。
 */
public class WeiboAccountActivity extends BaseActivity {

	/**
	 * This is the same key string that WeiboCommentActivity reads as its type, so both screens
	 * share the 0 and 1 values.
	 */
	public static final String KEY_WEIBO_TYPE = "com.cyvatix.weibo.type";
	public static final int TYPE_TENC = 0;
	public static final int TYPE_SINA = 1;
	/**
	 * The only request code this screen handles in onActivityResult; all other results are ignored
	 * after the super call.
	 */
	private static final int REQUEST_TENC_OAUTH = 1;

	/**
	 * -1 when no type extra was given, meaning the screen was opened for managing both accounts
	 * rather than for one sign-in.
	 */
	private int mSignInType;
	private CheckBox mAttentionCheck;
	private WeiboAccountModel mSinaModel;
	private WeiboAccountModel mTencModel;
	private WeiboAccountView mSinaView;
	private WeiboAccountView mTencView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.weibo_account_activity);
		new NavBar(this).setHeaderTitle(R.string.weibo_account_title);
		ImageButton leftBtn = (ImageButton) findViewById(R.id.nav_left_image_btn);
		leftBtn.setImageResource(ThemeUtils.getHeaderReturnButton());
		leftBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mAttentionCheck = (CheckBox) findViewById(R.id.weibo_attention);

		mSinaModel = new WeiboAccountModel(R.drawable.icon_sina, getString(R.string.setting_sina), "",
				WeiboAccountModel.STATUS_NONE, WeiboAccountModel.WEIBO_SINA);
		mTencModel = new WeiboAccountModel(R.drawable.icon_tecent, getString(R.string.setting_tencent), "",
				WeiboAccountModel.STATUS_NONE, WeiboAccountModel.WEIBO_TENCENT);
		mSinaView = new WeiboAccountView(this, mSinaModel);
		mTencView = new WeiboAccountView(this, mTencModel);
		mSinaView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onAccountClick(mSinaModel);
			}
		});
		mTencView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onAccountClick(mTencModel);
			}
		});
		LinearLayout list = (LinearLayout) findViewById(R.id.weibo_account_list);
		list.addView(mSinaView);
		list.addView(mTencView);
		refreshUi();

		mSignInType = getIntent().getIntExtra(KEY_WEIBO_TYPE, -1);
		if (mSignInType == TYPE_SINA) {
			bindSina();
		} else if (mSignInType == TYPE_TENC) {
			bindTenc();
		}
	}

	/**
	 * 按保存的授权刷新两行的状态。
	 */
	public void refreshUi() {
		// Each token reader's result is dereferenced directly, so it must return an object even
		// when nothing is stored.
		Oauth2AccessToken sinaToken = Setting.readSinaWeiboAccessToken();
		updateModel(mSinaModel, mSinaView, sinaToken.getToken(), sinaToken.isSessionValid(),
				Setting.readSinaWeiboUser());
		WeiboTencAccessToken tencToken = Setting.readTencAccessToken();
		updateModel(mTencModel, mTencView, tencToken.getAccess_token(), tencToken.isSessionValid(),
				tencToken.getUserName());
	}

	private void updateModel(WeiboAccountModel model, WeiboAccountView view, String token, boolean isValid,
			String userName) {
		// A valid session means bound. A stored but invalid token means expired. No token at all
		// means unbound.
		if (isValid) {
			model.updateStatus(WeiboAccountModel.STATUS_AUTHED, StringUtils.notNullString(userName));
		} else if (!StringUtils.isNullOrEmpty(token)) {
			model.updateStatus(WeiboAccountModel.STATUS_EXPIRED, null);
		} else {
			model.updateStatus(WeiboAccountModel.STATUS_NONE, null);
		}
		view.updateStatus(model);
	}

	private void onAccountClick(final WeiboAccountModel model) {
		// Any state other than bound, including expired, starts a new authorisation instead of
		// offering to unbind.
		if (model.getAuthStatus() != WeiboAccountModel.STATUS_AUTHED) {
			if (model.getmType() == WeiboAccountModel.WEIBO_SINA) {
				bindSina();
			} else {
				bindTenc();
			}
			return;
		}
		// Unbinding only clears the stored token after confirmation; refreshUi then shows the row
		// as unbound.
		new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.str_tip)
				.setMessage(R.string.weibo_clear_auth_confirm)
				.setPositiveButton(R.string.str_verify, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (model.getmType() == WeiboAccountModel.WEIBO_SINA) {
							Setting.clearSinaWeiboAccessToken();
						} else {
							Setting.clearTencWeiboAccessToken();
						}
						refreshUi();
					}
				}).setNegativeButton(R.string.str_cancel, null).create().show();
	}

	private void bindSina() {
		// Sign-in mode closes after one attempt and leaves reading the user name to the caller.
		// Otherwise the row is refreshed here.
		final boolean isSignIn = mSignInType == TYPE_SINA;
		// 由绑定页面打开时自己读取用户名；为其他页面授权时由调用页面读取
		SinaWeibo.getInstance(SinaWeibo.SINA_APP_KEY, SinaWeibo.SINA_REDIRECT_URL).authorize(this,
				new WeiboSinaAuthDialogListener(this, !isSignIn) {
					@Override
					public void onComplete(Bundle values) {
						super.onComplete(values);
						if (isSignIn) {
							Intent intent = new Intent();
							// The attention choice travels back to the caller with the Sina result
							// code, so the caller can follow the official account after it reads
							// the user name.
							intent.putExtra("weiboattention", mAttentionCheck.isChecked());
							setResult(SinaWeibo.RESULT_AUTHORIZED, intent);
							finish();
						} else {
							// Outside sign-in mode, the follow request for Sina is made here after
							// a successful bind.
							if (mAttentionCheck.isChecked()) {
								JijiApp.getInstance().doWeiboAttention(true, false);
							}
							refreshUi();
						}
					}

					@Override
					public void onCancel() {
						super.onCancel();
						// A cancelled sign-in still closes the screen, without setting a result.
						if (isSignIn) {
							finish();
						}
					}
				});
	}

	private void bindTenc() {
		OAuthV2 oAuth = new OAuthV2();
		oAuth.setClientId(WeiboTencentUtil.TENC_APP_KEY);
		Intent intent = new Intent(this, OAuthV2AuthorizeWebView.class);
		// The web view receives the OAuthV2 object under "oauth" and returns it under the same
		// key.
		intent.putExtra("oauth", oAuth);
		startActivityForResult(intent, REQUEST_TENC_OAUTH);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode != REQUEST_TENC_OAUTH) {
			return;
		}
		// Only the web view's own result code with data counts; anything else, such as a back
		// press, is handled as a failed authorisation.
		final OAuthV2 oAuth = (resultCode == OAuthV2AuthorizeWebView.RESULT_CODE && data != null)
				? (OAuthV2) data.getSerializableExtra("oauth") : null;
		// Without an access token nothing is saved. In sign-in mode the screen closes without
		// RESULT_OK.
		if (oAuth == null || StringUtils.isNullOrEmpty(oAuth.getAccessToken())) {
			ToastUtil.showMessage(this, R.string.weibo_auth_fail);
			if (mSignInType == TYPE_TENC) {
				finish();
			}
			return;
		}
		// 用户名要向腾讯查询，在工作线程中进行
		new Thread() {
			@Override
			public void run() {
				// Runs off the UI thread because info is a network call. Any exception leaves the
				// name null, which onTencAuthorized reports as a failure.
				UserAPI userAPI = new UserAPI("2.a");
				String userName = null;
				try {
					userName = WeiboTencentUtil.getResponseValue("name", userAPI.info(oAuth, "json"));
				} catch (Exception e) {
					userName = null;
				}
				// The connection is closed after both success and failure before the UI thread is
				// called.
				userAPI.shutdownConnection();
				final String name = userName;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						onTencAuthorized(oAuth, name);
					}
				});
			}
		}.start();
	}

	private void onTencAuthorized(OAuthV2 oAuth, String userName) {
		// A token without a user name is not saved, so the row stays in its earlier state.
		if (StringUtils.isNullOrEmpty(userName)) {
			ToastUtil.showMessage(this, R.string.weibo_get_userinfo_fail);
		} else {
			// The token, its expiry, the openid/openkey pair and the user name are saved together
			// and read back by refreshUi.
			Setting.saveTencOauth(new WeiboTencAccessToken(oAuth.getAccessToken(), oAuth.getExpiresIn(),
					oAuth.getOpenid(), oAuth.getOpenkey(), userName));
			ToastUtil.showMessage(this, R.string.weibo_auth_success);
			if (mAttentionCheck.isChecked()) {
				JijiApp.getInstance().doWeiboAttention(false, true);
			}
		}
		refreshUi();
		// In sign-in mode the screen always closes here, with RESULT_OK only when the account was
		// actually saved.
		if (mSignInType == TYPE_TENC) {
			if (!StringUtils.isNullOrEmpty(userName)) {
				setResult(RESULT_OK);
			}
			finish();
		}
	}
}
