/*
 * Shows the signed-in user's account page: name, avatar and counts of synced notes and photos,
 * plus actions to start a sync, change the password, log out, rename, or replace the avatar. A
 * Handler runnable reposts itself every five seconds, refreshing the counts while a sync runs,
 * until onDestroy nulls the handler. Renames and avatar changes both go through
 * AsyncUpdateInfoWorker, and isUpdateAvatar records which one is in flight so processFeedback
 * knows what to store in the cached user. An avatar is picked from the album or camera, cropped to
 * 128 by 128, written to a temporary file and uploaded.
 */
package com.cyvatix;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvatix.db.AsyncDbHelper;
import com.cyvatix.models.async.AsyncFeedBack;
import com.cyvatix.models.async.AsyncUser;
import com.cyvatix.models.others.Setting;
import com.cyvatix.modules.others.AutoAvatarCompleteBroadcastReceiver;
import com.cyvatix.modules.others.JijiSession;
import com.cyvatix.modules.share.HttpCommentStatus;
import com.cyvatix.utils.AsyncUtils;
import com.cyvatix.utils.FileUtils;
import com.cyvatix.utils.PictureUtils;
import com.cyvatix.utils.StringUtils;
import com.cyvatix.utils.ToastUtil;
import com.cyvatix.views.AssembleButton;
import com.cyvatix.views.BounceScrollView;
import com.cyvatix.widgets.android.camera.CropImage;
import com.cyvatix.workers.AsyncUpdateInfoWorker;

import java.io.FileNotFoundException;

public class AsyncUserActivity 
	extends BaseActivity 
	implements BounceScrollView.OnBounceScrollChangedListener, AsyncFeedBack,
	AutoAvatarCompleteBroadcastReceiver.AutoAvatarCompleteInterface {

	/**
	 * Dialog ids, each built from the previous one, giving 10, 11 and 12; onCreateDialog handles
	 * all of them together with PROCESS_WAIT.
	 */
	private final static int PROCESS_WAIT = 1;
	private final static int DIALOG_SELECT_PHOTO = 10;
	private final static int DIALOG_SELECT_PHOTO_WITH_DEFAULT = DIALOG_SELECT_PHOTO + 1;
	private final static int DIALOG_MODIFY_NAME = DIALOG_SELECT_PHOTO_WITH_DEFAULT + 1;

	/**
	 * Rename dialog and its content view, created on the first DIALOG_MODIFY_NAME; mDialogView is
	 * null before that, which the name handlers check.
	 */
	private Dialog mDialog;
	private View mDialogView;
	/**
	 * Last cropped avatar; written to the user's avatar file once the upload succeeds.
	 */
	private Bitmap mAvaBitmap;
	private ProgressDialog mdialog;
	/**
	 * True while an avatar upload is in flight and false for a rename; set just before each worker
	 * starts and read in processFeedback.
	 */
	private boolean isUpdateAvatar;

	private final static int PHOTO_SOURCE_ABLUM = 100;
	private final static int PHOTO_SOURCE_CAMERA = 101;
	/**
	 * Request code for the crop activity, matched in onActivityResult.
	 */
	private final static int PHOTO_PICKED_WITH_DATA = 3021;

	/**
	 * Source of the pending pick, -1 when none; it is saved and restored across recreation so
	 * onActivityResult still knows whether to read the album Uri or the camera file.
	 */
	private int mPhotoType = -1;
	private Handler handler = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.async_userinfo_detail);
		BounceScrollView mainLayout = (BounceScrollView) findViewById(R.id.bounce_scroll_view);
		// Registers this activity for the bounce callbacks implemented at the end of the class.
		mainLayout.setOnBounceScrollListener(this);
		initHeader();
		initUserData();
		// Posts the refresh runnable at once; from then on it reschedules itself.
		initRefreshThread();
		if (savedInstanceState != null) {
			mPhotoType = savedInstanceState.getInt("photo_type", -1);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("photo_type", mPhotoType);
	}

	@Override
	protected void onResume() {
		super.onResume();
		initBroadReceiver();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pairs with the registration in onResume; unregistering a receiver that is not registered
		// throws, so the two calls must stay balanced.
		unregisterReceiver(mAutoAvatarCompleteBroadcastReceiver);
	}

	// Header initial operations.
	private void initHeader() {
		// Right buttons.
		ImageButton btnRight = (ImageButton) findViewById(R.id.nav_right_image_btn);
		btnRight.setVisibility(View.GONE);

		// Title.
		TextView title = (TextView) findViewById(R.id.header_title);
		title.setText(R.string.async_account_details);

		ImageButton btnBack = (ImageButton) findViewById(R.id.nav_left_image_btn);
		btnBack.setVisibility(View.VISIBLE);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void initUserData() {
		// Get current user cache info.
		AsyncUser asyncUser = Setting.getAsyncUserCache();

		// Name header.
		TextView userNameTextView = (TextView) findViewById(R.id.async_username);
		userNameTextView.setText(asyncUser.getUserName());

		// Avatar.
		ImageView avatarImageView = (ImageView) findViewById(R.id.async_userinfo_detail_header);
		// If no avatar file can be read, the layout's default image stays.
		Bitmap bitmap = FileUtils.readAsBitmap(asyncUser.getAvatorFileName());
		if (bitmap != null) {
			avatarImageView.setImageBitmap(bitmap);
		}

		// Data info.
		initAsyncData(asyncUser.getEmail());
	}

	private void initRefreshThread() {
		if (handler != null) {
			handler.post(mRunnable);
		}
	}

	// Refreshes the synced data counts every 5 seconds while a sync is running.
	private Runnable mRunnable = new Runnable() {
		@Override
		public void run() {
			// Only the count refresh depends on a sync running; the runnable reschedules itself
			// either way.
			if (JijiApp.getInstance().isDoingAsynced()) {
				Log.d("AsyncUserActivity", "Refresh async status!");
				initAsyncData(Setting.getAsyncUserCache().getEmail());
			}
			// handler is null after onDestroy, which ends the loop.
			if (handler != null) {
				handler.postDelayed(mRunnable, 5 * 1000);
			}
		}
	};
	
	@Override
	public void processWhenReceiveAsyncBroadcast(boolean isStart, boolean isFailed) {
		// Counts are reloaded only when isStart is false, whatever isFailed is.
		if (!isStart) {
			initAsyncData(Setting.getAsyncUserCache().getEmail());
		}
	}

	private void initAsyncData(String email) {
		// Without an email nothing is written, so the buttons keep their layout text.
		if (!StringUtils.isNullOrEmpty(email)) {
			AssembleButton noteAssembleButton = (AssembleButton) findViewById(R.id.async_notes);
			AssembleButton photoAssembleButton = (AssembleButton) findViewById(R.id.async_photos);
			AssembleButton emailAssembleButton = (AssembleButton) findViewById(R.id.async_email);
			// Synced note and photo num.
			int[] nums = getHelper().getAsyncDataNum(email);
			emailAssembleButton.setRightText(email);
			noteAssembleButton.setRightText(getString(R.string.async_account_notes_num, nums[0]));
			photoAssembleButton.setRightText(getString(R.string.async_account_photos_num, nums[1]));
		}
	}

	/**
	 * clicklistener for ModifyAvatarButton, pop dialog to anounce the two ways
	 * of updating avatar.
	 * 
	 * @param view
	 */
	public void modifyAvatar(View view) {
		showDialog(DIALOG_SELECT_PHOTO);
	}

	/**
	 * clicklistener for ModifyNameButton, pop dialog to anounce the edit
	 * operation, and allow new name is submitted.
	 * 
	 * @param view
	 */
	public void modifyUserName(View view) {
		// showDialog creates the dialog first, so mDialogView is already set when it is checked
		// here. The field is prefilled with the cached name each time.
		showDialog(DIALOG_MODIFY_NAME);
		if (mDialogView != null) {
			EditText editText = (EditText) mDialogView.findViewById(R.id.async_account_nickname);
			editText.setText(Setting.getAsyncUserCache().getUserName());
		}
	}

	/**
	 * Submit updated user nick name.
	 * 
	 * @param view
	 */
	public void updateNickConfirm(View view) {
		// Do update job!
		if (mDialogView != null) {
			AsyncUser asyncUser = Setting.getAsyncUserCache();
			EditText editText = (EditText) mDialogView.findViewById(R.id.async_account_nickname);
			String nick = editText.getText().toString();
			// Names should be not null and of valid length.
			if (StringUtils.isNullOrEmpty(nick) || !AsyncUtils.checkUserNameLength(nick)) {
				ToastUtil.showMessage(this, R.string.async_wrong_name_length);
				return;
			}
			// Check if the name is as same as the old name.
			// Cancel both dialog and return if is Ok.
			if (nick.equals(asyncUser.getUserName())) {
				if (mDialog != null) {
					mDialog.cancel();
				}
				return;
			} else {
				// Start to post.
				showDialog(PROCESS_WAIT);
				// Marks this as a rename, so processFeedback reads the new name back from
				// mDialogView.
				isUpdateAvatar = false;
				// Account manager.
				AsyncUpdateInfoWorker worker = new AsyncUpdateInfoWorker(
						this,
						asyncUser.getEmail(),
						String.valueOf(asyncUser.getUserId()),
						asyncUser.getTokenString(),
						nick,
						//don't perform updating avatar here
						"");
				worker.execute();

			}
		}
		// Cancelling only hides the dialog; its EditText keeps the typed name, which
		// processFeedback reads on success.
		if (mDialog != null) {
			mDialog.cancel();
		}
	}

	/**
	 * clicklistener for canceling update name.
	 * 
	 * @param view
	 */
	public void updateNickCancel(View view) {
		// Cancel both dialog.
		if (mDialogView != null) {
			// Puts the cached name back in the field, so a discarded edit does not reappear the
			// next time the dialog opens.
			EditText editText = (EditText) mDialogView.findViewById(R.id.async_account_nickname);
			editText.setText(Setting.getAsyncUserCache().getUserName());
		}

		if (mDialog != null) {
			mDialog.cancel();
		}
	}

	/**
	 * Checks run in order and the first failure shows its toast: the Wi-Fi-only setting without
	 * Wi-Fi, no network, no external storage, or a sync already running. A sync starts only when
	 * all of them pass.
	 */
	public void onBtnClickStartAsync(View view) {
		AsyncUser asyncUser = Setting.getAsyncUserCache();

		boolean isWifiSettingOn = AsyncDbHelper.getInstance()
				.getUserWifiSettingForAsync(asyncUser.getEmail());
		boolean isNetWorkOk = HttpCommentStatus.isConnectingToInternet();

		if (isWifiSettingOn && !AsyncUtils.isWifiConnected(JijiApp.getContext())) {
			ToastUtil.showMessage(this, R.string.async_check_wifi_not_available);
		} else if (!isNetWorkOk) {
			ToastUtil.showMessage(this, R.string.async_check_network_not_available);
		} else if (!AsyncUtils.isExternalStorageAvailable()) {
			ToastUtil.showMessage(this, R.string.async_check_sdcard_not_available);
		} else if (JijiApp.getInstance().isDoingAsynced()) {
			ToastUtil.showMessage(this, R.string.async_check_async_not_available);
		} else {
			JijiApp.getInstance().startAsync();
		}
	}

	/**
	 * Clicklistener for ResetPasswordButton.
	 * 
	 * @param view
	 */
	public void onBtnClickResetPass(View view) {
		Intent intent = new Intent(this, AsyncUpdatePasswordActivity.class);
		startActivity(intent);
	}

	/**
	 * Clicklistener for LogoutButton.
	 * 
	 * @param view
	 */
	public void onBtnClickLogout(View view) {
		// Do destroy operation before logout.
		JijiApp.getInstance().doAsyncLogout();

		// Give the logout result code.
		setResult(MainActivity.SETTING_RESULT_ASYNC_LOGOUT);

		// Finish self.
		finish();
	}

	// Stop handler's refreshing.
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Nulling the handler stops the refresh loop at its next run; a run already queued still
		// executes once.
		handler = null;

		if (mdialog != null) {
			mdialog.dismiss();
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {

			case PROCESS_WAIT:
				mdialog = new ProgressDialog(this);
				mdialog.setCancelable(false);
				mdialog.setMessage(getString(R.string.async_wait));
				return mdialog;

			// Items by position: 0 is the album, 1 the camera.
			case DIALOG_SELECT_PHOTO:
				return new AlertDialog.Builder(this)
						.setTitle(R.string.click_add_photo_select)
						.setItems(R.array.add_photo_ways,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										if (which == 0) {
											getPhotoFromPlatfrom(PHOTO_SOURCE_ABLUM);
										} else if (which == 1) {
											getPhotoFromPlatfrom(PHOTO_SOURCE_CAMERA);
										}
									}
								}
						)
						.create();

			// Variant whose first item clears the chosen avatar; 1 is the album and 2 the camera.
			case DIALOG_SELECT_PHOTO_WITH_DEFAULT:
				return new AlertDialog.Builder(this)
						.setTitle(R.string.click_add_photo_select)
						.setItems(R.array.add_photo_ways_with_photo,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										if (which == 0) {
											clearSelectStatus();
										} else if (which == 1) {
											getPhotoFromPlatfrom(PHOTO_SOURCE_ABLUM);
										} else if (which == 2) {
											getPhotoFromPlatfrom(PHOTO_SOURCE_CAMERA);
										}
									}
								}
						)
						.create();

			case DIALOG_MODIFY_NAME:
				mDialog = new Dialog(this, R.style.common_dialog_style);
				LayoutInflater factory = LayoutInflater.from(this);
				// Inflated once and kept in mDialogView, so the name handlers can find the
				// nickname field.
				mDialogView = factory.inflate(R.layout.async_update_nickname, null);
				mDialog.setContentView(mDialogView);
				return mDialog;
		}
		return super.onCreateDialog(id);
	}

	/**
	 * Drops the pending bitmap and shows the add-avatar image instead.
	 */
	private void clearSelectStatus() {
		mAvaBitmap = null;
		ImageView avatarImageView = (ImageView) findViewById(R.id.async_userinfo_detail_header);
		avatarImageView.setImageResource(R.drawable.btn_addavatar);
	}

	/**
	 * Get photo using picture library or camera.
	 * 
	 * @param type
	 */
	private void getPhotoFromPlatfrom(int type) {
		// Show dialog first.
		showDialog(PROCESS_WAIT);
		// mPhotoType is recorded before the picker starts so onActivityResult can tell the source;
		// the wait dialog shown here is removed there.
		if (type == PHOTO_SOURCE_ABLUM) {
			mPhotoType = PHOTO_SOURCE_ABLUM;
			PictureUtils.startAlbum(this);
		} else {
			mPhotoType = PHOTO_SOURCE_CAMERA;
			PictureUtils.startCamera(this);
		}
	}

	/**
	 * Constuct a intent to corp a photo for avatar.
	 * 
	 * @param data
	 * @return
	 */
	public Intent getCropImageIntent(Uri data) {
		// Asks CropImage for a 1:1 crop scaled to 128 by 128 and returned inline as the "data"
		// extra, which onActivityResult reads.
		Intent intent = new Intent(this, CropImage.class);
		intent.setData(data);
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 128);
		intent.putExtra("outputY", 128);
		intent.putExtra("return-data", true);
		return intent;
	}

	/**
	 * if the uri is get, trigger the cropimage.
	 * 
	 * @param data
	 */
	protected void doCropPhoto(Uri data) {
		// A null Uri, such as one from a failed camera insert, skips cropping altogether.
		if (data != null) {
			showDialog(PROCESS_WAIT);
			Intent intent = getCropImageIntent(data);
			startActivityForResult(intent, PHOTO_PICKED_WITH_DATA);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Dismiss dialog first.
		removeDialog(PROCESS_WAIT);
		// Reset the Jiji Session.
		JijiSession.getInstance().resetPasswordChecker();
		/** Select Photo, store destination File */
		switch (requestCode) {
			// For request code 1, mPhotoType chooses between the album Uri in the result intent
			// and the camera cache file.
			case 1:
				if (resultCode == RESULT_OK) {
					Uri uri;
					if (mPhotoType == PHOTO_SOURCE_ABLUM) {
						uri = data.getData();
					} else {
						try {
							// The camera image is inserted into the media store from the cache
							// file, and the returned content Uri is what gets cropped. A
							// FileNotFoundException or a failed insert leaves uri null.
							String url = MediaStore.Images.Media.insertImage(getContentResolver(), "/sdcard/5jiji/CameraCache.jpg", null, null);
							uri = (url != null) ? Uri.parse(url) : null;
						} catch (FileNotFoundException e) {
							e.printStackTrace();
							uri = null;
						}
					}
					doCropPhoto(uri);
				}
				break;

			// Crop result: the bitmap is shown, kept in mAvaBitmap, written to the temporary file,
			// and that file is then uploaded.
			case PHOTO_PICKED_WITH_DATA:
				if (data != null) {
					Bitmap photo = data.getParcelableExtra("data");
					if (photo != null) {
						ImageView avatarImageView = (ImageView) findViewById(R.id.async_userinfo_detail_header);
						avatarImageView.setImageBitmap(photo);
						// add this for post to server.
						mAvaBitmap = photo;
						// Write temp avatar to local.
						AsyncUtils.saveAvatar(photo,
								"/sdcard/5jiji/UserTempAvatar.jpg");
						// Save user avatar in server side.
						saveUserAvatarToServer();
					}
				}
				break;

			default:
				super.onActivityResult(requestCode, resultCode, data);
				break;
		}
	}

	//Save the user avater in server side.
	private void saveUserAvatarToServer() {
		// Posting runs the upload on a later pass of the main thread's loop, after
		// onActivityResult has returned.
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				showDialog(PROCESS_WAIT);
				// Marks this as an avatar update, so processFeedback stores the returned key.
				isUpdateAvatar = true;
				// Account manager.
				AsyncUser asyncUser = Setting.getAsyncUserCache();
				AsyncUpdateInfoWorker asyncUpdateInfoWorker = new AsyncUpdateInfoWorker(
						AsyncUserActivity.this,
						asyncUser.getEmail(),
						String.valueOf(asyncUser.getUserId()),
						asyncUser.getTokenString(),
						// Don't perform on userName here.
						"",
						"/sdcard/5jiji/UserTempAvatar.jpg");
				asyncUpdateInfoWorker.execute();
			}
		});
	}


	/**
	 * On success for an avatar, object is cast to String and stored as the avatar URL, and
	 * mAvaBitmap is written to the avatar file. For a rename, the text is read back from the
	 * dialog field and shown in the header. In both cases the updated user is saved to the cache.
	 * Unlisted messages only close the wait dialog.
	 */
	@Override
	public int processFeedback(String message, boolean success, Object object) {
		// Dismiss dialog first.
		removeDialog(PROCESS_WAIT);

		// Reset fine!
		if (message.equals("com.cyvatix.net.async.worker.AsyncUpdateInfoWorker.ASYNC_UPDATE_SUCCESS")) {
			AsyncUser asyncUser = Setting.getAsyncUserCache();
			if (isUpdateAvatar) {
				String key = (String) object;
				asyncUser.setAvatorUrl(key);
				//Write the avar bitmap to local file.
				AsyncUtils.saveAvatar(mAvaBitmap, asyncUser.getAvatorFileName());
			} else {
				asyncUser.setUserName(
						((EditText) mDialogView.findViewById(R.id.async_account_nickname))
								.getText()
								.toString());
				// Name header.
				TextView userNameTextView = (TextView) findViewById(R.id.async_username);
				userNameTextView.setText(asyncUser.getUserName());

			}
			Setting.setAsyncUserCache(asyncUser);
			ToastUtil.showMessage(JijiApp.getContext(), R.string.async_update_success);
		} else if (message.equals("com.cyvatix.net.async.worker.AsyncUpdateInfoWorker.ASYNC_REGISTER_INVALID_USERNAME")) {
			ToastUtil.showMessage(this, R.string.async_wrong_name_length);
		} else if (message.equals("com.cyvatix.net.async.worker.AsyncUpdateInfoWorker.ASYNC_NET_ERROR")) {
			ToastUtil.showMessage(this, R.string.async_net_error);
		} else if (message.equals("com.cyvatix.net.async.worker.AsyncUpdateInfoWorker.ASYNC_UPDATE_AVATAR_FAILED")) {
			ToastUtil.showMessage(this, R.string.async_update_avatar_failed);
		} else if (message.equals("com.cyvatix.net.async.worker.AsyncUpdateInfoWorker.ASYNC_UPDATE_FAILED_INVAILD_TOKEN")) {
			ToastUtil.showMessage(this, R.string.async_token_expired);
		} else if (message.equals("com.cyvatix.net.async.worker.AsyncUpdateInfoWorker.ASYNC_UPDATE_FAILED")) {
			ToastUtil.showMessage(this, R.string.async_net_exception);
		}

		return 0;
	}

	private void initBroadReceiver() {
		IntentFilter filter = new IntentFilter();
		// Only broadcasts with this action reach the avatar receiver.
		filter.addAction("async_avatar_broadcast");
		registerReceiver(mAutoAvatarCompleteBroadcastReceiver, filter);
	}

	/**
	 * Created in a field initializer, so the receiver exists before onResume first registers it.
	 */
	private AutoAvatarCompleteBroadcastReceiver mAutoAvatarCompleteBroadcastReceiver = 
				new AutoAvatarCompleteBroadcastReceiver(this);

	@Override
	public boolean isNeedHeadOverBounceChange() {
		// Both bounce queries return false, and the remaining bounce callbacks are empty.
		return false;
	}

	@Override
	public boolean isNeedFootOverBounceChange() {
		// No operations.
		return false;
	}

	@Override
	public void onHeadOverBounceStop() {

	}

	@Override
	public void onAttachHeadOverBounce() {

	}

	@Override
	public void onAttachFootOverBounce() {

	}

	@Override
	public void onDetectHeadOverBounce() {

	}

	@Override
	public void onFootOverBounceStop() {

	}

	@Override
	public void onDetectFootOverBounce() {

	}

	@Override
	public void handleAvatarReceive() {
		// Refresh the whole layout.
		initUserData();
	}

}
