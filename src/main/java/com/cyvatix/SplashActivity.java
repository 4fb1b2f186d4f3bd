package com.cyvatix;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.cyvatix.models.others.Setting;
import com.cyvatix.utils.ConstKeys;

/**
 * The launcher. After a short splash it opens the help pages on the first start, the login offer
 * when no sync account is signed in, the PIN screen when a PIN is set, and the home screen
 * otherwise. It also sets the reminder alarm and asks for new recommended notes.
 */
public class SplashActivity extends BaseActivity {

	private static final int SPLASH_TIME = 1000;

	private Handler mHandler = new Handler();

	private Runnable mRouteRunnable = new Runnable() {
		@Override
		public void run() {
			route();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentViewWithOutTitleBar(R.layout.splash);
		// The screens it opens check the PIN themselves.
		isNeedCheckPassword(false);
		JijiApp.getInstance().registerAutoNotificationSystemCronTab();
		JijiApp.getInstance().startUpdateService();
		mHandler.postDelayed(mRouteRunnable, SPLASH_TIME);
	}

	@Override
	public boolean isNeedShowCustomTitle() {
		return false;
	}

	@Override
	protected void onDestroy() {
		mHandler.removeCallbacks(mRouteRunnable);
		super.onDestroy();
	}

	private void route() {
		Intent intent;
		boolean hasAccount = Setting.getAsyncUserCache().isCachedValidate();
		if (!Setting.getHelpSupport()) {
			// HelpSupportActivity goes on to the PIN or home screen and starts the sync.
			JijiApp.getInstance().setFlagFirstOpenApp(true);
			intent = new Intent(this, HelpSupportActivity.class);
			intent.putExtra(HelpSupportActivity.KEY_FROM_FIRST_INSTALL, true);
		} else {
			if (!hasAccount) {
				// It goes on to the PIN or home screen after a login or a skip.
				intent = new Intent(this, AsyncStartupActivity.class);
			} else if (Setting.isCachedPasswd()) {
				intent = new Intent(this, PasswordActivity.class);
				intent.putExtra(ConstKeys.PASSWD_COME_FROM, ConstKeys.PASSWD_FROM_SPLASH);
			} else {
				intent = new Intent(this, MainActivity.class);
			}
			if (hasAccount) {
				JijiApp.getInstance().startAsync();
			}
		}
		startActivity(intent);
		finish();
	}
}
