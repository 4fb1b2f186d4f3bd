/*
 * Login screen for backup. It prefills saved credentials and, on submit, starts
 * BackupVDiskLoginTask with a mode string chosen by the checkbox. A progress dialog shows until
 * iFeedback reports the outcome. On success it returns RESULT_OK carrying the caller's "tag"
 * value, so the caller can tell which request finished.
 */
package com.cyvatix;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.cyvatix.models.db.Backup_images;
import com.cyvatix.models.others.Setting;
import com.cyvatix.tasks.BackupVDiskLoginTask;
import com.cyvatix.utils.StringUtils;
import com.cyvatix.utils.ToastUtil;

import java.sql.SQLException;
import java.util.List;

/**
 * 微盘上传登陆
 */
public class BackupLoginActivity extends BaseActivity {

	private EditText backupUser;
	private EditText backupPassword;
	private CheckBox backupType;
	private ProgressDialog dialog;
	/**
	 * Defaults to 1 when the intent has no extras. If extras exist but lack "tag", getInt yields
	 * 0.
	 */
	private int callBackCode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();
		callBackCode = 1;
		if (extras != null) {
			callBackCode = extras.getInt("tag");
		}
		setContentView(R.layout.backup_login);
		initView();
	}

	private void initView() {
		findViewById(R.id.nav_right_image_btn).setVisibility(View.GONE);
		ImageButton mLeftBtn = (ImageButton) findViewById(R.id.nav_left_image_btn);
		mLeftBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				BackupLoginActivity.this.finish();
			}
		});
		TextView title = (TextView) BackupLoginActivity.this.findViewById(R.id.header_title);
		title.setText(R.string.backup_platform_login_title);

		backupUser = (EditText) findViewById(R.id.backup_login_user);
		backupPassword = (EditText) findViewById(R.id.backup_login_password);
		backupType = (CheckBox) findViewById(R.id.backup_login_type);
		
		
		// When a user is stored, both fields are filled and the checkbox is ticked, so a plain
		// resubmit uses the "sinat" mode.
		if(!StringUtils.isNullOrEmpty(Setting.getVdiskUser())){
			//登陆过
			if(!StringUtils.isNullOrEmpty(Setting.getVdiskUser())){
				backupUser.setText(Setting.getVdiskUser());
				backupPassword.setText(Setting.getVdiskPass());
				backupType.setChecked(true);
			}
		}
		
		
	}

	/**
	 * Fails if the user field or the password field is empty. Text is not trimmed, so a lone space
	 * passes.
	 */
	private boolean validateInput() {
		boolean flag = true;
		if (backupUser.getText().toString().length() == 0) {
			flag = false;
		} else if (backupPassword.getText().toString().length() == 0) {
			flag = false;
		}
		return flag;
	}

	/**
	 * Called from the layout with the tapped view. The task receives this activity, and the dialog
	 * is shown after the task has started.
	 */
	public void backupLogin(View view) {
		if (validateInput()) {
			dialog = new ProgressDialog(this);
			if (backupType.isChecked()) {
				new BackupVDiskLoginTask(this, backupUser.getText().toString(),
						backupPassword.getText().toString(), "sinat").execute();
			} else {
				new BackupVDiskLoginTask(this, backupUser.getText().toString(),
						backupPassword.getText().toString(), "local").execute();
			}
			dialog.setMessage(getString(R.string.backup_login_process));
			dialog.show();
			try {
				List<Backup_images> backup_images = getHelper().getBackupImagesDao().queryForAll();
				backup_images.size();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		} else {
			ToastUtil.showMessage(this, R.string.backup_login_fail);
		}
	}

	/**
	 * Receives the login outcome. Failure only closes the dialog and leaves the fields as typed so
	 * the user can retry.
	 */
	public void iFeedback(boolean isSuccess) {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		if (isSuccess) {
			// The intent is used only as result data for the caller; finish() ends this screen.
			Intent intent = new Intent(this, BackupActivity.class);
			intent.putExtra("tag", callBackCode);
			this.setResult(RESULT_OK, intent);
			this.finish();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Nulling the dialog here means a result arriving after the pause finds nothing to
		// dismiss.
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
	}
}
