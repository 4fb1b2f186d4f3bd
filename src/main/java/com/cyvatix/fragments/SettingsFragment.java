/*
 * Drives the settings page from the values in Setting. onActivityCreated finds the rows and wires
 * the Ta row, the theme row and the notification toggle, and every onResume redraws the rows and
 * the account header from the stored values. Actions needing a result are started through the
 * hosting activity with MainActivity's request codes; processActivityResult handles the Sina
 * sign-in and the account screens and then always calls refreshUi. Choosing a new theme restarts
 * MainActivity. The update check and the Sina user lookup answer through callbacks that post to
 * the main looper before touching views.
 */
package com.cyvatix.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.cyvatix.AboutActivity;
import com.cyvatix.AsyncLoginActivity;
import com.cyvatix.AsyncUserActivity;
import com.cyvatix.BackupActivity;
import com.cyvatix.BackupLimitActivity;
import com.cyvatix.ExportToTextActivity;
import com.cyvatix.JijiApp;
import com.cyvatix.MainActivity;
import com.cyvatix.MessageListActivity;
import com.cyvatix.PasswordActivity;
import com.cyvatix.R;
import com.cyvatix.TaActivity;
import com.cyvatix.WeiboAccountActivity;
import com.cyvatix.models.async.AsyncUser;
import com.cyvatix.models.others.Setting;
import com.cyvatix.modules.share.SinaWeibo;
import com.cyvatix.modules.share.WeiboSinaAuthDialogListener;
import com.cyvatix.utils.StringUtils;
import com.cyvatix.utils.ThemeUtils;
import com.cyvatix.utils.ToastUtil;
import com.cyvatix.utils.WeiboSinaUtil;
import com.cyvatix.views.AssembleButton;
import com.cyvatix.views.AsyncUserInfoView;
import com.umeng.fb.UMFeedbackService;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;
import com.umeng.update.UpdateStatus;
import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.WeiboException;
import com.weibo.sdk.android.api.UsersAPI;
import com.weibo.sdk.android.net.RequestListener;

import java.io.IOException;

/**
 * 设置页: the account header and a row for each setting. The rows' onClick handlers are
 * MainActivity's start* methods, which call the ones here. Requests for a result go through the
 * activity (getActivity().startActivityForResult), whose onActivityResult hands them back to
 * processActivityResult.
 */
public class SettingsFragment extends BaseFragment {

	/** MainActivity's exit confirm dialog */
	private static final int DIALOG_EXIT_CONFIRM = 1000;

	/**
	 * Null until onActivityCreated runs, and refreshUserInfo does nothing until then.
	 */
	private AsyncUserInfoView mUserInfoView;
	private AssembleButton mMessageRow;
	private AssembleButton mPasswordRow;
	private AssembleButton mThemeRow;
	private AssembleButton mNotificationRow;
	private AssembleButton mSinaRow;
	private AssembleButton mTencRow;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// Not attached to the container, because the fragment manager adds the returned view
		// itself.
		rootView = inflater.inflate(R.layout.layout_fragment_settings, container, false);
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		((TextView) findViewById(R.id.header_title)).setText(R.string.str_setting);
		mUserInfoView = (AsyncUserInfoView) findViewById(R.id.settings_user_info);
		mMessageRow = (AssembleButton) findViewById(R.id.settings_message);
		mPasswordRow = (AssembleButton) findViewById(R.id.settings_password);
		mThemeRow = (AssembleButton) findViewById(R.id.settings_theme);
		mNotificationRow = (AssembleButton) findViewById(R.id.settings_notification);
		mSinaRow = (AssembleButton) findViewById(R.id.settings_sina);
		mTencRow = (AssembleButton) findViewById(R.id.settings_tencent);

		findViewById(R.id.settings_ta).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(mContext, TaActivity.class));
			}
		});
		mThemeRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				chooseTheme();
			}
		});
		mNotificationRow.setOnToggleCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Acts only on a real change. When the toggle is set to the value already stored,
				// as refreshUi does, nothing is written and the alarm is not registered again.
				if (isChecked != Setting.isNeedShowAutoNotification()) {
					Setting.setAutoNotificationNeedShow(isChecked);
					// sets or cancels the reminder alarm after the new value
					JijiApp.getInstance().registerAutoNotificationSystemCronTab();
				}
			}
		});
	}

	@Override
	public void onResume() {
		// Runs on every return to the page, so changes made on other screens, such as the PIN,
		// bindings or account, show up here.
		super.onResume();
		refreshUi();
		refreshUserInfo();
	}

	/** Re-reads Setting into the rows */
	public void refreshUi() {
		// Skips calls made before the rows are found or while the fragment is not added, when
		// getString and getResources would throw.
		if (mPasswordRow == null || !isAdded()) {
			return;
		}
		mPasswordRow.setRightText(getString(Setting.isCachedPasswd() ? R.string.setting_on
				: R.string.setting_off));
		// themeIndex gives the position in setting_theme_names used as the label.
		mThemeRow.setRightText(getResources().getStringArray(R.array.setting_theme_names)[themeIndex()]);
		mNotificationRow.setToggleCheck(Setting.isNeedShowAutoNotification());
		String sinaUser = Setting.readSinaWeiboUser();
		// An empty stored name shows the unbound text.
		mSinaRow.setRightText(StringUtils.isNullOrEmpty(sinaUser) ? getString(R.string.setting_weibo_unbind)
				: sinaUser);
		// The Tencent name comes from the stored access token, while Sina keeps its user name
		// separately.
		String tencUser = Setting.readTencAccessToken().getUserName();
		mTencRow.setRightText(StringUtils.isNullOrEmpty(tencUser) ? getString(R.string.setting_weibo_unbind)
				: tencUser);
		refreshUserMessageUi();
	}

	/** The unread count on the messages row */
	public void refreshUserMessageUi() {
		if (mMessageRow == null || !isAdded()) {
			return;
		}
		AsyncUser asyncUser = Setting.getAsyncUserCache();
		int unread = asyncUser.getUnReadMessageCount();
		// Shows a count only when the cached account is valid, is flagged as having new messages
		// and has more than zero unread; otherwise the text is cleared. Example: 3 unread with the
		// flag off gives empty text.
		mMessageRow.setRightText(asyncUser.isCachedValidate() && asyncUser.hasNewMessage() && unread > 0
				? getString(R.string.setting_message_unread, unread) : "");
	}

	/** The account header: user name, avatar, synced notes */
	public void refreshUserInfo() {
		if (mUserInfoView != null) {
			mUserInfoView.refreshDataInUI();
		}
	}

	private int themeIndex() {
		int theme = ThemeUtils.getsTheme();
		// Default and black are used as positions as they stand; any other stored theme is shown
		// at the pink position.
		return theme == ThemeUtils.DEFAULT_THEME || theme == ThemeUtils.THEME_BLACK ? theme
				: ThemeUtils.THEME_PINK;
	}

	private void chooseTheme() {
		new AlertDialog.Builder(getActivity()).setTitle(R.string.setting_theme)
				.setSingleChoiceItems(R.array.setting_theme_names, themeIndex(),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								// Picking the theme already in use only closes the dialog.
								if (which != themeIndex()) {
									// The chosen array position is stored as the theme mode.
									Setting.setThemeMode(which);
									// the home screen is made anew in the theme and opens on
									// this page
									JijiApp.getInstance().setThemeChanged(true);
									Activity activity = getActivity();
									activity.startActivity(new Intent(activity, MainActivity.class));
									activity.finish();
								}
							}
						}).show();
	}

	public void startPasswordActivity(View view) {
		Intent intent = new Intent(getActivity(), PasswordActivity.class);
		if (Setting.isCachedPasswd()) {
			// Asks PasswordActivity to clear the PIN. The answer returns through the activity
			// under SETTING_CLEAR_PASSWORD and ends in the refreshUi at the end of
			// processActivityResult.
			intent.putExtra("com.cyvatix.message.key.passwordclear", true);
			getActivity().startActivityForResult(intent, MainActivity.SETTING_CLEAR_PASSWORD);
		} else {
			// without extras the PIN screen sets a new PIN
			startActivity(intent);
		}
	}

	public void startBackupActivity(View view) {
		// builds under another package than the app's own get the backup limit screen
		startActivity(new Intent(getActivity(), JijiApp.isRawApp() ? BackupActivity.class
				: BackupLimitActivity.class));
	}

	public void startExportActivity(View view) {
		startActivity(new Intent(getActivity(), ExportToTextActivity.class));
	}

	public void startSuggestionActivity(View view) {
		UMFeedbackService.openUmengFeedbackSDK(getActivity());
	}

	public void startUpdateActivity(View view) {
		// A progress dialog stays up until the agent answers.
		showDialog(MainActivity.SETTING_DIALOG_CHECK_UPDATE);
		// Bound to the main looper, so the listener's work runs on the UI thread wherever the
		// agent calls back from.
		final Handler handler = new Handler(Looper.getMainLooper());
		// Set before forceUpdate so that the answer to this check reaches it.
		UmengUpdateAgent.setUpdateListener(new UmengUpdateListener() {
			@Override
			public void onUpdateReturned(final int updateStatus, UpdateResponse updateInfo) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						// When the fragment has lost its activity by the time the answer arrives,
						// nothing is shown and the dialog is left alone.
						if (getActivity() == null) {
							return;
						}
						removeDialog(MainActivity.SETTING_DIALOG_CHECK_UPDATE);
						// with a new version the agent shows its own download dialog
						if (updateStatus == UpdateStatus.No) {
							ToastUtil.showMessage(mContext, R.string.setting_update_none);
						} else if (updateStatus != UpdateStatus.Yes) {
							ToastUtil.showMessage(mContext, R.string.setting_update_fail);
						}
					}
				});
			}
		});
		UmengUpdateAgent.forceUpdate(getActivity());
	}

	public void startSinaActivity(View view) {
		// A stored user name means Sina is bound, so tapping offers to unbind instead of signing
		// in.
		if (!StringUtils.isNullOrEmpty(Setting.readSinaWeiboUser())) {
			showDialog(MainActivity.SETTING_DIALOG_CLEAR_SINA_CONFIRM);
		} else {
			// the sign-in answers through the activity (request 12), see processActivityResult
			SinaWeibo.getInstance(SinaWeibo.SINA_APP_KEY, SinaWeibo.SINA_REDIRECT_URL).authorize(
					getActivity(), new WeiboSinaAuthDialogListener());
		}
	}

	public void startTencActivity(View view) {
		if (!StringUtils.isNullOrEmpty(Setting.readTencAccessToken().getUserName())) {
			showDialog(MainActivity.SETTING_DIALOG_CLEAR_TENCENT_CONFIRM);
		} else {
			// the Tencent sign-in is the weibo account screen's
			Intent intent = new Intent(getActivity(), WeiboAccountActivity.class);
			// Opens the account screen with the Tencent type. The result comes back under
			// SETTING_REQUEST_FOR_TENCENT_OAUTH and reaches the final refreshUi.
			intent.putExtra(WeiboAccountActivity.KEY_WEIBO_TYPE, WeiboAccountActivity.TYPE_TENC);
			getActivity().startActivityForResult(intent, MainActivity.SETTING_REQUEST_FOR_TENCENT_OAUTH);
		}
	}

	public void startAboutActivity(View view) {
		startActivity(new Intent(getActivity(), AboutActivity.class));
	}

	public void startAsyncUserActivity(View view) {
		// A valid cached account opens the account screen and otherwise the login screen. Both
		// answer through processActivityResult, which refreshes the header.
		if (Setting.getAsyncUserCache().isCachedValidate()) {
			getActivity().startActivityForResult(new Intent(getActivity(), AsyncUserActivity.class),
					MainActivity.SETTING_REQUEST_FOR_ASYNC_USER);
		} else {
			getActivity().startActivityForResult(new Intent(getActivity(), AsyncLoginActivity.class),
					MainActivity.SETTING_REQUEST_FOR_ASYNC_LOGIN);
		}
	}

	public void startMessageActivity(View view) {
		AsyncUser asyncUser = Setting.getAsyncUserCache();
		if (!asyncUser.isCachedValidate()) {
			// messages come with an account
			startAsyncUserActivity(view);
			return;
		}
		// Clears and saves the unread state before the list opens, so the refreshUserMessageUi
		// call right after shows empty text.
		asyncUser.setUnReadMessageCount(0);
		asyncUser.setHasNewMessage(false);
		Setting.setAsyncUserCache(asyncUser);
		startActivity(new Intent(getActivity(), MessageListActivity.class));
		refreshUserMessageUi();
	}

	public void startExitActivity(View view) {
		showDialog(DIALOG_EXIT_CONFIRM);
	}

	/**
	 * Asks Sina for the signed-in user's name and keeps it; with attention the app's account is
	 * followed too.
	 */
	private void requestSinaUser(final boolean attention) {
		Oauth2AccessToken accessToken = Setting.readSinaWeiboAccessToken();
		String sinaUserId = Setting.readSinaWeiboUserId();
		// Without a stored user id, no request is made and the Sina row keeps its current text.
		if (StringUtils.isNullOrEmpty(sinaUserId)) {
			ToastUtil.showMessage(JijiApp.getContext(), R.string.weibo_get_userinfo_fail);
			return;
		}
		// The stored id is parsed to a number for the user lookup, which is signed with the stored
		// token.
		new UsersAPI(accessToken).show(Long.parseLong(sinaUserId), new RequestListener() {
			@Override
			public void onComplete(String response) {
				// Only the name field of the response is stored; refreshUi then shows it on the
				// Sina row.
				Setting.saveSinaWeiboUser(WeiboSinaUtil.getResponseValue("name", response));
				ToastUtil.showMessage(JijiApp.getContext(), R.string.weibo_auth_success);
				if (attention) {
					JijiApp.getInstance().doWeiboAttention(true, false);
				}
				// The response listener may run off the main thread, so the row update is posted
				// to the main looper.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						refreshUi();
					}
				});
			}

			@Override
			public void onError(WeiboException e) {
				// On failure the stored name is not changed, so the row still reads as before.
				ToastUtil.showMessage(JijiApp.getContext(), R.string.weibo_get_userinfo_fail);
			}

			@Override
			public void onIOException(IOException e) {
				ToastUtil.showMessage(JijiApp.getContext(), R.string.weibo_get_userinfo_fail);
			}
		});
	}

	@Override
	public void processActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case SinaWeibo.REQUEST_AUTHORIZE:
			// the Sina sign-in answers 2, with whether to follow the app's account
			if (resultCode == SinaWeibo.RESULT_AUTHORIZED) {
				// A missing data intent counts as not following the app's account.
				requestSinaUser(data != null && data.getBooleanExtra("weiboattention", false));
			}
			break;
		case MainActivity.SETTING_REQUEST_FOR_ASYNC_LOGIN:
		case MainActivity.SETTING_REQUEST_FOR_ASYNC_USER:
			// after a log in, or a log out (result SETTING_RESULT_ASYNC_LOGOUT)
			refreshUserInfo();
			break;
		default:
			break;
		}
		// Runs for every request code, including the ones this switch does not handle, such as the
		// PIN and Tencent results.
		refreshUi();
	}
}
