/*
 * Logs in with an email and password through an AsyncLoginWorker, then sends the user on to the
 * password screen or the main screen. The launching intent's "passwordStatus" extra sets the mode
 * that gotoMainTab uses. A successful login shows a Wi-Fi prompt only when no Wi-Fi choice is
 * stored yet for the cached email; otherwise it goes straight on. Registering through
 * AsyncRegisterActivity with a RESULT_OK also leads to gotoMainTab.
 */
package com.cyvatix;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.cyvatix.db.AsyncDbHelper;
import com.cyvatix.models.async.AsyncFeedBack;
import com.cyvatix.models.others.Setting;
import com.cyvatix.utils.AsyncDataUtils;
import com.cyvatix.utils.AsyncUtils;
import com.cyvatix.utils.StringUtils;
import com.cyvatix.utils.ToastUtil;
import com.cyvatix.workers.AsyncLoginWorker;
import com.umeng.analytics.MobclickAgent;

public class AsyncStartupActivity extends BaseActivity implements
		AsyncFeedBack {

	/**
	 * Read from the "passwordStatus" extra, defaulting to MODE_WITH_PASS_CHECK.
	 */
	private int mode = MODE_WITH_PASS_CHECK;
	public static final int MODE_NO_PASS_CHECK = 100;
	public static final int MODE_WITH_PASS_CHECK = 101;

	private static final int REQUEST_FOR_ADD_ACCOUNT = 10;
	private static final int PROCESS_WAIT = 1;
	private static final int WIFI_SETTING_PROMPT = 2;

	private ProgressDialog mdialog;
	private String email;
	private String password;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.async_startup_login);
		isNeedCheckPassword(false);
		Intent intent = getIntent();
		if (intent != null) {
			mode = intent.getIntExtra("passwordStatus", MODE_WITH_PASS_CHECK);
		}
		initView();
	}

	private void initView() {
		// Underline and italic give the forgot-password button a link look.
		Button btnForgetPass = (Button) findViewById(R.id.async_account_forget_password);
		Paint paint = btnForgetPass.getPaint();
		paint.setFlags(Paint.UNDERLINE_TEXT_FLAG);
		paint.setAntiAlias(true);
		btnForgetPass.setTypeface(Typeface.DEFAULT, Typeface.ITALIC);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case REQUEST_FOR_ADD_ACCOUNT:
			// Only a successful registration skips login; any other result leaves this screen
			// open.
			if (resultCode == RESULT_OK) {
				gotoMainTab();
			}
			break;
		}
	}

	/**
	 * The button itself is passed to the worker and comes back as execOp, so processFeedback can
	 * re-enable it.
	 */
	public void onBtnClickLogin(View view) {
		view.setEnabled(false);
		if (checkParamters()) {
			if (AsyncUtils.isEmail(email)) {
				if (checkParamsLength()) {
					showDialog(PROCESS_WAIT);
					AsyncLoginWorker worker = new AsyncLoginWorker(this, email,
							password, view);
					worker.execute();
				} else {
					view.setEnabled(true);
				}
			} else {
				ToastUtil.showMessage(this, R.string.async_login_wrong_email);
				view.setEnabled(true);
			}
		} else {
			ToastUtil.showMessage(this, R.string.async_submit_cannot_null);
			view.setEnabled(true);
		}
	}

	/**
	 * The first failing check wins, and each failure shows one toast.
	 */
	private boolean checkParamsLength() {
		if (AsyncUtils.checkEmailLength(email)) {
			if (AsyncUtils.checkPassLength(password)) {
				return true;
			} else {
				ToastUtil.showMessage(this, R.string.async_wrong_pass_length);
			}
		} else {
			ToastUtil.showMessage(this, R.string.async_wrong_email_length);
		}
		return false;
	}

	private boolean checkParamters() {
		EditText email = (EditText) findViewById(R.id.async_account_email);
		EditText password = (EditText) findViewById(R.id.async_account_password);
		this.email = email.getText().toString();
		this.password = password.getText().toString();

		return !(StringUtils.isNullOrEmpty(this.email) || StringUtils
				.isNullOrEmpty(this.password));
	}

	public void onBtnClickCancel(View view) {
		gotoMainTab();
	}

	public void onBtnClickResetPassword(View view) {
		Intent intent = new Intent(this, AsyncForgetPassActivity.class);
		startActivity(intent);
	}

	public void onBtnClickAddAccount(View view) {
		Intent intent = new Intent(this, AsyncRegisterActivity.class);
		startActivityForResult(intent, REQUEST_FOR_ADD_ACCOUNT);
	}

	/**
	 * The analytics event is sent only in MODE_WITH_PASS_CHECK. With any mode other than
	 * MODE_NO_PASS_CHECK and a cached password, the password screen opens; for example, mode 101
	 * with a cached password gives PasswordActivity, while mode 100 always gives MainActivity.
	 * This activity then finishes.
	 */
	private void gotoMainTab() {
		if(mode == MODE_WITH_PASS_CHECK){
			MobclickAgent.onEvent(this, "102",Setting.getAsyncUserCache()
					.isCachedValidate() ? "startup_with_async_user"
					: "startup_with_local_user");
		}
		if (Setting.isCachedPasswd() && mode != MODE_NO_PASS_CHECK) {
			Intent intent = new Intent(this, PasswordActivity.class);
			intent.putExtra("com.cyvatix.message.key.passwordscreenfrom", 1);
			startActivity(intent);
		} else {
			Intent intent = new Intent(this, MainActivity.class);
			startActivity(intent);
		}
		finish();
		attachPageActivity();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mdialog != null) {
			mdialog.dismiss();
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		// Kept in a field so processFeedback and onDestroy can close it.
		case PROCESS_WAIT: {
			mdialog = new ProgressDialog(this);
			mdialog.setCancelable(false);
			mdialog.setMessage(getString(R.string.async_wait));
			return mdialog;
		}
		// Not cancelable. Either answer is stored for the cached email before moving on.
		case WIFI_SETTING_PROMPT:
			return new AlertDialog.Builder(this)
					.setTitle(R.string.str_tip)
					.setMessage(R.string.async_prompt_wifi_setting)
					.setCancelable(false)
					.setNeutralButton(R.string.str_yes,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									AsyncDataUtils.updateWifiSettingForAsync(
											true, Setting.getAsyncUserCache()
													.getEmail());
									AsyncStartupActivity.this.gotoMainTab();
								}
							})
					.setNegativeButton(R.string.str_no,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									AsyncDataUtils.updateWifiSettingForAsync(
											false, Setting.getAsyncUserCache()
													.getEmail());
									AsyncStartupActivity.this.gotoMainTab();
								}
							}).create();
		default:
			return super.onCreateDialog(id);
		}
	}

	@Override
	public int processFeedback(String action, boolean hasResult,
			Object execOp) {
		if (action.equals("com.cyvatix.net.async.worker.AsyncLoginWorker.ASYNC_LOGIN_SUCCESS")) {
			ToastUtil.showMessage(JijiApp.getContext(),
					R.string.async_net_success);
			// The prompt is skipped when a Wi-Fi choice already exists for this email.
			if (AsyncDbHelper.getInstance().hasSetUserWifiSettingForAsync(
					Setting.getAsyncUserCache().getEmail())) {
				gotoMainTab();
			} else {
				showDialog(WIFI_SETTING_PROMPT);
			}

		} else if (action.equals("com.cyvatix.net.async.worker.AsyncLoginWorker.ASYNC_LOGIN_ERROR")) {
			ToastUtil.showMessage(this, R.string.async_net_error);
		} else if (action.equals("com.cyvatix.net.async.worker.AsyncLoginWorker.ASYNC_LOGIN_FAILED")) {
			ToastUtil.showMessage(this, R.string.async_login_error);
		} else if (action.equals("com.cyvatix.net.async.worker.AsyncLoginWorker.ASYNC_LOGIN_REPEAT_EMAIL")) {
			ToastUtil.showMessage(this, R.string.async_login_error);
		} else if (action.equals("com.cyvatix.net.async.worker.AsyncLoginWorker.ASYNC_LOGIN_EMAIL_INACTIVE")) {
			ToastUtil.showMessage(this, R.string.async_login_email_inactive);
		} else if (action.equals("com.cyvatix.net.async.worker.AsyncLoginWorker.ASYNC_LOGIN_EXCEPTION")) {
			ToastUtil.showMessage(this, R.string.async_net_exception);
		}
		// Runs after every action. cancel leaves the dialog cached, so the next showDialog reuses
		// it without calling onCreateDialog.
		if (mdialog != null) {
			mdialog.cancel();
		}
		// Re-enables the login button passed in from onBtnClickLogin.
		if (execOp != null && execOp instanceof View) {
			((View) execOp).setEnabled(true);
		}
		return 0;
	}

}
