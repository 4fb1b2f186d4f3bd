/*
 * Lets a user ask for a password reset. It reads an email and a typed check code, checks them
 * locally against the code shown by the CheckView, and starts an AsyncResetPassWorker that answers
 * through processFeedback. The submit button stays disabled while a request runs. The worker
 * receives the button and hands it back as the feedback object so it can be turned on again. A
 * non-cancelable progress dialog, created through showDialog, covers the wait and is closed on
 * feedback or on destroy.
 */
package com.cyvatix;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.cyvatix.models.async.AsyncFeedBack;
import com.cyvatix.utils.AsyncUtils;
import com.cyvatix.utils.StringUtils;
import com.cyvatix.utils.ToastUtil;
import com.cyvatix.views.CheckView;
import com.cyvatix.workers.AsyncResetPassWorker;

public class AsyncForgetPassActivity extends BaseActivity implements AsyncFeedBack {

	private static final int PROCESS_WAIT = 1;
	private CheckView mCheckView;
	
	private ProgressDialog mdialog;

	private String email;
	private String verifyCode;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.async_forget_pass);
		
		initView();
	}
	
	@Override
	protected void onResume(){
		super.onResume();
		
		// The check code is redrawn each time the screen comes back to the foreground.
		mCheckView.refreshCheckChar();
	}
	
	private void initView() {
		mCheckView = (CheckView)findViewById(R.id.async_checkview);
		ImageButton btn_right = (ImageButton)findViewById(R.id.nav_right_image_btn);
		btn_right.setVisibility(View.GONE);
		
		TextView title = (TextView)findViewById(R.id.header_title);
		title.setText(R.string.async_reset_pass_title);
		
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
	 * The checks run in order: empty fields, then email length, then check code. Each failure
	 * shows a toast and re-enables the button. Only a wrong code also redraws the code, so the
	 * next try must use the new one. checkParamters has to run first because it is the only place
	 * email and verifyCode are read from the fields.
	 */
	public void onBtnClickResetPass(View view) {
		view.setEnabled(false);
		if(checkParamters()) {
			if (checkParamsLength()){
				if(checkVerifyCode()){
					showDialog(PROCESS_WAIT);
					// The button is handed to the worker so processFeedback can enable it again
					// when the worker answers.
					AsyncResetPassWorker asyncResetPassWorker = new AsyncResetPassWorker(this, email, view);
					asyncResetPassWorker.execute();
				}
				else{
					view.setEnabled(true);
					mCheckView.refreshCheckChar();
				}
			}else{
				view.setEnabled(true);
			}
		} else { 
			ToastUtil.showMessage(this, R.string.async_submit_cannot_null);
			view.setEnabled(true);
		}
	}
	
	public void onBtnClickResetCode(View view) {
		mCheckView.refreshCheckChar();
	}
	
	private boolean checkVerifyCode() {
		boolean ret = false;
		
		// String.valueOf turns the CheckView's current code into a String for the comparison
		// below.
		String verifyCodeInViewString = String.valueOf(mCheckView.getCheckChar());
		// Case is ignored, so typing "ab3d" for a shown "AB3D" passes.
		if (verifyCode.length() == verifyCodeInViewString.length() &&
				verifyCode.equalsIgnoreCase(verifyCodeInViewString)) {
			ret = true;
		} else {
			ToastUtil.showMessage(this, R.string.async_wrong_verify_code);
		}
		
		return ret;
	}
	
	/**
	 * Only the email length is checked here, since a reset request carries no password.
	 */
	private boolean checkParamsLength(){
		boolean isValid = true;
		if (!AsyncUtils.checkEmailLength(email)) {
			ToastUtil.showMessage(this, R.string.async_wrong_email_length);
			isValid = false;
		}
		return isValid;
	}
	
	private boolean checkParamters() {
		
		EditText emailEditText = (EditText)findViewById(R.id.async_account_email);
		EditText codeEditText = (EditText)findViewById(R.id.async_verify_code);
		email = emailEditText.getText().toString();
		verifyCode = codeEditText.getText().toString();
		// The fields are read again on every click, so edits made after a failed try are picked
		// up.
		return !(StringUtils.isNullOrEmpty(email) || StringUtils.isNullOrEmpty(verifyCode));
	}

	@Override
	protected void onDestroy(){
		super.onDestroy();
		// Closes the progress dialog if it was ever created, so it does not stay attached after
		// the activity is gone.
		if (mdialog != null){
			mdialog.dismiss();
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case PROCESS_WAIT: {
			// The framework calls onCreateDialog only on the first showDialog(PROCESS_WAIT) and
			// reuses the result. Keeping the dialog in mdialog lets processFeedback and onDestroy
			// close it.
			mdialog = new ProgressDialog(this);					
			mdialog.setCancelable(false);
			mdialog.setMessage(this.getString(R.string.async_wait));
			dialog = mdialog;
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
		
		// Each known worker message picks one toast. An unknown message shows no toast but still
		// closes the dialog and re-enables the button. The success toast uses the application
		// context, so it is not tied to this activity, which finishes right after.
		if (message.equals("com.cyvatix.net.async.worker.AsyncResetPasswordWorker.ASYNC_UPDATE_SUCCESS")) {
			ToastUtil.showMessage(JijiApp.getContext(), R.string.async_update_success);
			finish();
		} else if(message.equals("com.cyvatix.net.async.worker.AsyncResetPasswordWorker.ASYNC_UPDATE_ERROR")) {
			ToastUtil.showMessage(this, R.string.async_net_error);
		} else if (message.equals("com.cyvatix.net.async.worker.AsyncResetPasswordWorker.ASYNC_UPDATE_FAILED")) {
			ToastUtil.showMessage(this, R.string.async_reset_failed);
		} else if (message.equals("com.cyvatix.net.async.worker.AsyncResetPasswordWorker.ASYNC_RESET_INVALID_EMAIL")) {
			ToastUtil.showMessage(this, R.string.async_reset_invalidate_email);
		} else if (message.equals("com.cyvatix.net.async.worker.AsyncResetPasswordWorker.ASYNC_RESET_NO_USER")) {
			ToastUtil.showMessage(this, R.string.async_reset_no_user);
		}
		
		
		// The dialog is cancelled for every message, success or failure.
		if(mdialog != null) mdialog.cancel();
		
		// instanceof is already false for null, so the button is re-enabled only when the worker
		// passed back a View.
		if (object != null && object instanceof View) {
			((View)object).setEnabled(true);
		}
		
		return 0;
	}

}
