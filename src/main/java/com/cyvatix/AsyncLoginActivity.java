/*
 * Logs a user in by email and password. onBtnClickLogin checks the fields, shows a wait dialog and
 * starts an AsyncLoginWorker, whose result comes back through processFeedback. On success the
 * screen closes at once if a Wi-Fi choice is already stored for the cached user's email. Otherwise
 * a Yes/No prompt stores the choice and then closes the screen. The screen also opens
 * registration, whose OK result closes this screen too, and password reset. The login button stays
 * disabled while a request runs and is re-enabled when the worker hands it back.
 */
package com.cyvatix;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.cyvatix.db.AsyncDbHelper;
import com.cyvatix.models.async.AsyncFeedBack;
import com.cyvatix.models.others.Setting;
import com.cyvatix.utils.AsyncDataUtils;
import com.cyvatix.utils.AsyncUtils;
import com.cyvatix.utils.StringUtils;
import com.cyvatix.utils.ToastUtil;
import com.cyvatix.workers.AsyncLoginWorker;

public class AsyncLoginActivity extends BaseActivity implements AsyncFeedBack{
	
	/**
	 * Request code for the registration screen, matched again in onActivityResult.
	 */
	private static final int REQUEST_FOR_ADD_ACCOUNT = 10;
	private static final int PROCESS_WAIT = 1;
	private static final int WIFI_SETTING_PROMPT = 2;
	
	private ProgressDialog mdialog;

	private String email;
	private String password;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.async_login);

		initHeader();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) { 
		super.onActivityResult(requestCode, resultCode, data); 
		// Only RESULT_OK from registration closes the login screen. Cancelling registration leaves
		// login open.
		switch (requestCode) { 
			case REQUEST_FOR_ADD_ACCOUNT:
				if(resultCode == RESULT_OK){
					finish();
				}
		}
	}
	private void initHeader() {
		ImageButton btn_right = (ImageButton)findViewById(R.id.nav_right_image_btn);
		btn_right.setVisibility(View.GONE);
		
		TextView title = (TextView)findViewById(R.id.header_title);
		title.setText(R.string.async_str_login);
		
		ImageButton btnBack = (ImageButton) findViewById(R.id.nav_left_image_btn);
		btnBack.setVisibility(View.VISIBLE);
		btnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				finish();
			}
			
		});
	}
	
	/**
	 * The checks run in order: non-empty fields, email format, then lengths. Each failure shows a
	 * toast and re-enables the button so the user can try again.
	 */
	public void onBtnClickLogin(View view) {
		view.setEnabled(false);
		if(checkParamters()) {
			if (AsyncUtils.isEmail(email)) {
				if(checkParamsLength()) {
					showDialog(PROCESS_WAIT);
					// The button goes to the worker and comes back as the feedback object, where
					// it is enabled again.
					AsyncLoginWorker asyncLoginWorker = new AsyncLoginWorker(this, email, password, view);
					asyncLoginWorker.execute();
				}else{
					view.setEnabled(true);
				}
			}else {
				ToastUtil.showMessage(this, R.string.async_login_wrong_email);
				view.setEnabled(true);
			}
		} else {
			ToastUtil.showMessage(this, R.string.async_submit_cannot_null);
			view.setEnabled(true);
		}
	}
	
	/**
	 * Only the first failing length is reported, email before password. So a bad email length
	 * hides a bad password length until the email is fixed.
	 */
	private boolean checkParamsLength(){
		boolean isValid = true;
		if (!AsyncUtils.checkEmailLength(email)) {
			ToastUtil.showMessage(this, R.string.async_wrong_email_length);
			isValid = false;
		}else if(!AsyncUtils.checkPassLength(password)) {
			ToastUtil.showMessage(this, R.string.async_wrong_pass_length);
			isValid = false;
		}
		return isValid;
	}
	
	/**
	 * Both fields are read again on each click into email and password, which the later checks and
	 * the worker use.
	 */
	private boolean checkParamters() {
		EditText emailEditText = (EditText)findViewById(R.id.async_account_login_email);
		EditText passwordEditText = (EditText)findViewById(R.id.async_account_login_password);
		email = emailEditText.getText().toString();
		password = passwordEditText.getText().toString();
		return !(StringUtils.isNullOrEmpty(email) || StringUtils.isNullOrEmpty(password));
	}
	
	public void onBtnClickAddAccount(View view) {
		Intent intent = new Intent(this, AsyncRegisterActivity.class);
		this.startActivityForResult(intent, REQUEST_FOR_ADD_ACCOUNT);
	}
	
	public void onBtnClickResetPassword(View view) {
		// Opened without a request code, so whatever happens there does not close this screen.
		Intent intent = new Intent(this, AsyncForgetPassActivity.class);
		this.startActivity(intent);
	}
	
	@Override
	protected void onDestroy(){
		super.onDestroy();
		if (mdialog != null){
			mdialog.dismiss();
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case PROCESS_WAIT: {
			// Created once by the framework on the first showDialog(PROCESS_WAIT). The field lets
			// processFeedback and onDestroy close it.
			mdialog = new ProgressDialog(this);					
			mdialog.setCancelable(false);
			mdialog.setMessage(this.getString(R.string.async_wait));
			dialog = mdialog;
			break;
		}
		case WIFI_SETTING_PROMPT: {
			// The prompt is not cancelable, so the user must answer Yes or No, and either answer
			// stores a value and closes the screen.
			dialog = new AlertDialog.Builder(this)
			.setTitle(R.string.str_tip)
			.setMessage(R.string.async_prompt_wifi_setting)
			.setCancelable(false)
			.setNeutralButton(R.string.str_yes, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Stores true for the cached user's email before finishing. The No button
					// below stores false the same way.
					AsyncDataUtils.updateWifiSettingForAsync(true, Setting.getAsyncUserCache().getEmail());
					finish();
				}
			})
			.setNegativeButton(R.string.str_no, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					AsyncDataUtils.updateWifiSettingForAsync(false, Setting.getAsyncUserCache().getEmail());
					finish();
				}
			})
			.create();
	
			break;
		}
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	public int processFeedback(String message, boolean success, Object object) {
		
		if (message.equals("com.cyvatix.net.async.worker.AsyncLoginWorker.ASYNC_LOGIN_SUCCESS")) {
			ToastUtil.showMessage(JijiApp.getContext(), R.string.async_net_success);
			// The Wi-Fi prompt appears only when no choice is stored yet for the cached user's
			// email. Otherwise the screen closes straight away.
			if(AsyncDbHelper.getInstance().hasSetUserWifiSettingForAsync(Setting.getAsyncUserCache().getEmail()))
				finish();
			else
				showDialog(WIFI_SETTING_PROMPT);
		} else if(message.equals("com.cyvatix.net.async.worker.AsyncLoginWorker.ASYNC_LOGIN_ERROR")) {
			ToastUtil.showMessage(this, R.string.async_net_error);
		} else if (message.equals("com.cyvatix.net.async.worker.AsyncLoginWorker.ASYNC_LOGIN_FAILED")) {
			ToastUtil.showMessage(this, R.string.async_login_error);
		} else if (message.equals("com.cyvatix.net.async.worker.AsyncLoginWorker.ASYNC_LOGIN_REPEAT_EMAIL")) {
			ToastUtil.showMessage(this, R.string.async_login_error);
		}else if (message.equals("com.cyvatix.net.async.worker.AsyncLoginWorker.ASYNC_LOGIN_EMAIL_INACTIVE")) {
			ToastUtil.showMessage(this, R.string.async_login_email_inactive);
		}else if (message.equals("com.cyvatix.net.async.worker.AsyncLoginWorker.ASYNC_LOGIN_EXCEPTION")) {
			// An exception in the worker gets its own message, separate from the plain network
			// error above.
			ToastUtil.showMessage(this,  R.string.async_net_exception);
		}
			
		
		// The wait dialog is cancelled for every message, including the success path that then
		// shows the Wi-Fi prompt.
		if(mdialog != null) mdialog.cancel();
		if (object != null && object instanceof View) {
			((View)object).setEnabled(true);
		}
		return 0;
	}
}
