/*
 * Registers a new account from a nickname, an email and a password, with an optional avatar picked
 * from the album or camera and then cropped. For the avatar, addAvatar opens a chooser dialog,
 * which calls getPhotoFromPlatfrom; the returned image goes through doCropPhoto, and
 * onActivityResult stores the cropped bitmap in mAvaBitmap and a temp file. For registration,
 * onBtnClickReg validates the fields and starts an AsyncRegisterWorker, whose action string comes
 * back through processFeedback. On success the user is asked a Wi-Fi question, the answer is
 * stored for the cached user, and the activity finishes with RESULT_OK.
 */
package com.cyvatix;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvatix.models.async.AsyncFeedBack;
import com.cyvatix.models.others.Setting;
import com.cyvatix.modules.others.JijiSession;
import com.cyvatix.utils.AsyncDataUtils;
import com.cyvatix.utils.AsyncUtils;
import com.cyvatix.utils.PictureUtils;
import com.cyvatix.utils.StringUtils;
import com.cyvatix.utils.ThemeUtils;
import com.cyvatix.utils.ToastUtil;
import com.cyvatix.widgets.android.camera.CropImage;
import com.cyvatix.workers.AsyncRegisterWorker;

import java.io.FileNotFoundException;

public class AsyncRegisterActivity extends BaseActivity implements
		AsyncFeedBack {

	/**
	 * Dialog ids for showDialog and onCreateDialog. They share one id space, so their values must
	 * stay distinct. PROCESS_WAIT (1) is also the request code that onActivityResult treats as the
	 * album or camera result.
	 */
	private static final int DIALOG_SELECT_PHOTO = 10;
	private static final int DIALOG_SELECT_PHOTO_WITH_DEFAULT = 11;
	private static final int PROCESS_WAIT = 1;
	/**
	 * Photo sources recorded in mPhotoType so onActivityResult knows how to turn the returned
	 * intent into an image URI.
	 */
	private static final int PHOTO_SOURCE_ABLUM = 100;
	private static final int PHOTO_SOURCE_CAMERA = 101;
	/**
	 * Request code for the CropImage activity started by doCropPhoto.
	 */
	private static final int PHOTO_PICKED_WITH_DATA = 3021;
	private static final int WIFI_SETTING_PROMPT = 2;

	/**
	 * -1 means no source chosen yet. It is saved in onSaveInstanceState because the activity may
	 * be recreated while the album or camera is in front, and the result must still be read the
	 * right way.
	 */
	private int mPhotoType = -1;
	private ProgressDialog mdialog;
	/**
	 * Cropped avatar, or null when none is chosen. Its nullness picks the chooser variant in
	 * addAvatar and sets the has-avatar flag given to the worker.
	 */
	private Bitmap mAvaBitmap;
	private String email;
	private String password;
	private String nick;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.async_add_account);
		isNeedCheckPassword(false);
		initHeader();
		// Restores the pending photo source after recreation; -1 when none was saved.
		if (savedInstanceState != null) {
			mPhotoType = savedInstanceState.getInt("photo_type", -1);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("photo_type", mPhotoType);
	}

	private void initHeader() {
		ImageButton imgBtnRight = (ImageButton) findViewById(R.id.nav_right_image_btn);
		imgBtnRight.setVisibility(View.GONE);

		TextView title = (TextView) findViewById(R.id.header_title);
		title.setText(R.string.async_create_account);

		ImageButton imgBtnLeft = (ImageButton) findViewById(R.id.nav_left_image_btn);
		imgBtnLeft.setImageResource(ThemeUtils.getHeaderCancelButton());
		imgBtnLeft.setVisibility(View.VISIBLE);
		imgBtnLeft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Closes the progress dialog so it does not outlive the activity window.
		if (mdialog != null) {
			mdialog.dismiss();
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case PROCESS_WAIT: {
			// Kept in a field so onDestroy can dismiss it. It is not cancelable, so the user
			// cannot back out while a pick or registration is running.
			mdialog = new ProgressDialog(this);
			mdialog.setCancelable(false);
			mdialog.setMessage(getString(R.string.async_wait));
			return mdialog;
		}
		// Item indexes map to sources: 0 is album and 1 is camera.
		case DIALOG_SELECT_PHOTO:
			return new AlertDialog.Builder(this)
					.setTitle(R.string.click_add_photo_select)
					.setItems(R.array.add_photo_ways,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									if (which == 0) {
										AsyncRegisterActivity.this
												.getPhotoFromPlatfrom(PHOTO_SOURCE_ABLUM);
									} else if (which == 1) {
										AsyncRegisterActivity.this
												.getPhotoFromPlatfrom(PHOTO_SOURCE_CAMERA);
									}
								}
							}).create();
		// Offered only when an avatar is already set: 0 clears it, 1 is album and 2 is camera.
		case DIALOG_SELECT_PHOTO_WITH_DEFAULT:
			return new AlertDialog.Builder(this)
					.setTitle(R.string.click_add_photo_select)
					.setItems(R.array.add_photo_ways_with_photo,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									if (which == 0) {
										AsyncRegisterActivity.this
												.clearSelectStatus();
									} else if (which == 1) {
										AsyncRegisterActivity.this
												.getPhotoFromPlatfrom(PHOTO_SOURCE_ABLUM);
									} else if (which == 2) {
										AsyncRegisterActivity.this
												.getPhotoFromPlatfrom(PHOTO_SOURCE_CAMERA);
									}
								}
							}).create();
		// Not cancelable, so the user must answer. Either button stores the choice under the
		// cached user's email, then finishes the activity.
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
									AsyncRegisterActivity.this.finish();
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
									AsyncRegisterActivity.this.finish();
								}
							}).create();
		default:
			return super.onCreateDialog(id);
		}
	}

	/**
	 * Drops the avatar and restores the placeholder image. The temp file already written stays on
	 * disk, but the worker is told there is no avatar because mAvaBitmap is now null.
	 */
	private void clearSelectStatus() {
		mAvaBitmap = null;
		ImageView imgView = (ImageView) findViewById(R.id.async_userinfo_detail_header);
		imgView.setImageResource(R.drawable.img_reg_avatar);
		ImageView hack = (ImageView) findViewById(R.id.async_userinfo_detail_header_hack);
		hack.setVisibility(View.GONE);
	}

	private void getPhotoFromPlatfrom(int PHOTO_SOURCE) {
		// The wait dialog shown here is removed at the start of onActivityResult.
		showDialog(PROCESS_WAIT);
		// Any value other than PHOTO_SOURCE_ABLUM is treated as the camera.
		if (PHOTO_SOURCE == PHOTO_SOURCE_ABLUM) {
			mPhotoType = PHOTO_SOURCE_ABLUM;
			PictureUtils.startAlbum(this);
		} else {
			mPhotoType = PHOTO_SOURCE_CAMERA;
			PictureUtils.startCamera(this);
		}
	}

	public void addAvatar(View view) {
		if (mAvaBitmap != null) {
			showDialog(DIALOG_SELECT_PHOTO_WITH_DEFAULT);
		} else {
			showDialog(DIALOG_SELECT_PHOTO);
		}
	}

	public void onBtnClickReg(View view) {
		// Disabled to block double submits. Each failed check re-enables it, while the success
		// path leaves it disabled until processFeedback runs.
		view.setEnabled(false);
		// Checks run in order: all fields non-empty, email format, then lengths. Each failure
		// shows its own toast.
		if (checkParamters()) {
			if (AsyncUtils.isEmail(email)) {
				if (checkParamsLength()) {
					showDialog(PROCESS_WAIT);
					// The avatar path is the same temp file onActivityResult writes, and the flag
					// is true only when a cropped bitmap is held.
					AsyncRegisterWorker worker = new AsyncRegisterWorker(this,
							email, password, nick, "/sdcard/5jiji/UserTempAvatar.jpg",
							mAvaBitmap == null ? false : true);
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
	 * The first failing check wins: with both a bad email length and a bad password length, only
	 * the email message is shown.
	 */
	private boolean checkParamsLength() {
		if (AsyncUtils.checkEmailLength(email)) {
			if (AsyncUtils.checkPassLength(password)) {
				if (AsyncUtils.checkUserNameLength(nick)) {
					return true;
				} else {
					ToastUtil.showMessage(this, R.string.async_wrong_name_length);
				}
			} else {
				ToastUtil.showMessage(this, R.string.async_wrong_pass_length);
			}
		} else {
			ToastUtil.showMessage(this, R.string.async_wrong_email_length);
		}
		return false;
	}

	/**
	 * Copies the field text into the instance fields as a side effect; onBtnClickReg relies on
	 * this before calling isEmail.
	 */
	private boolean checkParamters() {
		EditText nick = (EditText) findViewById(R.id.async_account_nick);
		EditText email = (EditText) findViewById(R.id.async_account_email);
		EditText password = (EditText) findViewById(R.id.async_account_password);
		this.nick = nick.getText().toString();
		this.email = email.getText().toString();
		this.password = password.getText().toString();

		return !(StringUtils.isNullOrEmpty(this.nick)
				|| StringUtils.isNullOrEmpty(this.email) || StringUtils
					.isNullOrEmpty(this.password));
	}

	/**
	 * Asks for a square 1:1 crop scaled to 128x128, with the bitmap returned in the "data" extra
	 * that onActivityResult reads.
	 */
	public Intent getCropImageIntent(Uri uri) {
		Intent intent = new Intent(this, CropImage.class);
		intent.setData(uri);
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 128);
		intent.putExtra("outputY", 128);
		intent.putExtra("return-data", true);
		return intent;
	}

	protected void doCropPhoto(Uri data) {
		// A null URI, for example when the camera image could not be inserted, skips cropping
		// without a message.
		if (data != null) {
			showDialog(PROCESS_WAIT);
			Intent intent = getCropImageIntent(data);
			startActivityForResult(intent, PHOTO_PICKED_WITH_DATA);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Runs for every request so the wait dialog shown before the album, camera or crop is
		// always cleared.
		removeDialog(PROCESS_WAIT);
		JijiSession.getInstance().resetPasswordChecker();
		switch (requestCode) {
		case PROCESS_WAIT:
			if (resultCode == RESULT_OK) {
				Uri uri = null;
				// The album returns a content URI in the intent. For the camera, the image file at
				// a fixed path is inserted into MediaStore to get a URI, and insertImage returns
				// null on failure.
				if (mPhotoType == PHOTO_SOURCE_ABLUM) {
					uri = data.getData();
				} else {
					try {
						String url = MediaStore.Images.Media.insertImage(
								getContentResolver(),
								"/sdcard/5jiji/CameraCache.jpg", null, null);
						if (url != null) {
							uri = Uri.parse(url);
						}
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					}
				}
				doCropPhoto(uri);
			}
			break;
		case PHOTO_PICKED_WITH_DATA:
			if (data != null) {
				// The crop returns its bitmap as an extra because "return-data" was true.
				Bitmap bitmap = (Bitmap) data.getParcelableExtra("data");
				if (bitmap != null) {
					ImageView imgView = (ImageView) findViewById(R.id.async_userinfo_detail_header);
					imgView.setImageBitmap(bitmap);
					ImageView hack = (ImageView) findViewById(R.id.async_userinfo_detail_header_hack);
					hack.setVisibility(View.VISIBLE);
					mAvaBitmap = bitmap;
					// Written to the temp path that onBtnClickReg later passes to the worker.
					AsyncUtils.saveAvatar(bitmap, "/sdcard/5jiji/UserTempAvatar.jpg");
				}

			}
			break;
		default:
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Maps each worker action string to a toast. An unmatched action only resets the UI. The
	 * method returns 0 in every case.
	 */
	@Override
	public int processFeedback(String action, boolean hasResult,
			Object execOp) {
		if (action.equals("com.cyvatix.net.async.worker.AsyncRegisterWorker.ASYNC_REGISTER_SUCCESS")) {
			// On full success the bitmap is also saved under the avatar file name from the cached
			// user, when that name is non-empty.
			String path = Setting.getAsyncUserCache().getAvatorFileName();
			if (!StringUtils.isNullOrEmpty(path)) {
				AsyncUtils.saveAvatar(mAvaBitmap, path);
			}
			ToastUtil.showMessage(JijiApp.getContext(),
					R.string.async_reg_success);
			// Tells the caller that registration succeeded; finish happens later from the Wi-Fi
			// prompt buttons.
			setResult(RESULT_OK);
			showDialog(WIFI_SETTING_PROMPT);
		} else if (action
				.equals("com.cyvatix.net.async.worker.AsyncRegisterWorker.ASYNC_REGISTER_SUCCESS_NO_AVATAR")) {
			ToastUtil.showMessage(JijiApp.getContext(),
					R.string.async_reg_success_no_avatar);
			setResult(RESULT_OK);
			showDialog(WIFI_SETTING_PROMPT);
		} else if (action.equals("com.cyvatix.net.async.worker.AsyncRegisterWorker.ASYNC_REGISTER_INVALID_USERNAME")) {
			ToastUtil.showMessage(this, R.string.async_wrong_name_length);
		} else if (action.equals("com.cyvatix.net.async.worker.AsyncRegisterWorker.ASYNC_REGISTER_ERROR")) {
			ToastUtil.showMessage(this, R.string.async_net_error);
		} else if (action.equals("com.cyvatix.net.async.worker.AsyncRegisterWorker.ASYNC_REGISTER_FAILED")) {
			ToastUtil.showMessage(this, R.string.async_reg_failed);
		} else if (action
				.equals("com.cyvatix.net.async.worker.AsyncRegisterWorker.ASYNC_REGISTER_REPEAT_EMAIL")) {
			ToastUtil.showMessage(this, R.string.async_login_repeat_email);
		} else if (action
				.equals("com.cyvatix.net.async.worker.AsyncRegisterWorker.ASYNC_REGISTER_EXCEPTION")) {
			ToastUtil.showMessage(this, R.string.async_net_exception);
		}
		// Runs after every action so the wait dialog goes and the register button works again.
		removeDialog(PROCESS_WAIT);
		findViewById(R.id.async_btn_reg).setEnabled(true);
		return 0;
	}

}
