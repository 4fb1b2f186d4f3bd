/*
 * Common base for the app's screens. onCreate applies the theme, plays the slide-in transition,
 * enables feedback reply notifications, requests a custom title and fetches the shared
 * DatabaseHelper. setContentView puts an async status bar into that custom title. While the screen
 * is resumed, a receiver turns async broadcasts into the bar's start (blue), success (green,
 * fading after four seconds) and failure (hidden) states. onResume also sends the user home when
 * the app was opened from the widget and the screen does not allow it, or starts the password
 * screen when the session needs one.
 */
package com.cyvatix;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.cyvatix.db.DatabaseHelper;
import com.cyvatix.models.others.Setting;
import com.cyvatix.modules.others.JijiSession;
import com.cyvatix.utils.StringUtils;
import com.cyvatix.utils.ThemeUtils;
import com.cyvatix.views.AsyncStatusTextView;
import com.umeng.analytics.MobclickAgent;
import com.umeng.fb.NotificationType;
import com.umeng.fb.UMFeedbackService;

public abstract class BaseActivity extends FragmentActivity {
	
	/**
	 * False by default; a subclass sets it through the setter to stay visible when the app was
	 * opened from the widget.
	 */
	private boolean mCanShowWhenWidgetOpenedSceenShowing = false;
	
	/**
	 * When false, onResume skips the widget redirect, analytics resume and the password prompt.
	 */
	private boolean isNeedCheckPassword = true;
	
	/**
	 * The push-in pair plays on create; the push-out pair plays on finish.
	 */
	public static final int PUSH_IN_ENTER_ANIMAN_RES = R.anim.push_left_in;
	public static final int PUSH_IN_OUT_ANIMAN_RES = R.anim.push_left_out;
    public static final int PUSH_EXIT_ENTER_ANIMAN_RES = R.anim.push_right_in;
    public static final int PUSH_EXIT_OUT_ANIMAN_RES = R.anim.push_right_out;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// 默认风格
		if (!isNeedStickTheme()) {
			ThemeUtils.onActivityCreateSetTheme(this);
		}
		super.onCreate(savedInstanceState);
		attachPageActivity();
		UMFeedbackService.enableNewReplyNotification(this,
				NotificationType.NotificationBar);
		if (isNeedShowCustomTitle()) {
			// A window feature must be requested before any content is set, so this stays in
			// onCreate ahead of subclass setContentView calls.
			getWindow().requestFeature(Window.FEATURE_CUSTOM_TITLE);
		}
		// Uses the application context so the helper is not tied to this activity's lifetime.
		mDbhelper = DatabaseHelper.getInstance(JijiApp.getContext());
	}
	
	public DatabaseHelper getHelper() {
		return mDbhelper;
	}

	public boolean isNeedShowCustomTitle() {
		return true;
	}
	
	public boolean isNeedStickTheme() {
		return false;
	}
	
	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		// When hosted inside a parent activity, the custom title belongs to the parent's window.
		Activity parent = getParent();
		Window window;
		if (parent != null) {
			window = parent.getWindow();
		} else {
			window = getWindow();
		}
		window.setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.async_status);
		// Two getParent hops lead from the status container up to the title frame. It starts
		// hidden and appears only during async work.
		mAsyncTitleBar = (View) window.findViewById(
				R.id.async_status_container).getParent().getParent();
		mAsyncTitleBar.setVisibility(View.GONE);
	}
	
	/**
	 * Sets no title bar, so every status method here sees a null bar and does nothing.
	 */
	public  void setContentViewWithOutTitleBar(int layoutResId) {
		super.setContentView(layoutResId);
		mAsyncTitleBar = null;
	}
	
	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		getWindow().setFormat(PixelFormat.RGBA_8888);
	}
	
	/**
	 * Re-syncs the bar with the app's async flag on resume, since broadcasts sent while paused go
	 * unheard after onPause unregisters the receiver.
	 */
	private void checkAsyncTitleBarStatus() {
		if (mAsyncTitleBar != null) {
			if (JijiApp.getInstance().isDoingAsynced()) {
				mAsyncTitleBar.setVisibility(View.VISIBLE);
				((AsyncStatusTextView) mAsyncTitleBar
						.findViewById(R.id.async_status_text))
						.startAsyncStatus();
				mAsyncTitleBar.setBackgroundResource(R.color.common_text_blue_color);
			} else {
				mAsyncTitleBar.setVisibility(View.GONE);
			}
		}
	}
	
	private void hideAsyncTitleBar() {
		if (mAsyncTitleBar != null) {
			mAsyncTitleBar.setVisibility(View.GONE);
			((AsyncStatusTextView) mAsyncTitleBar
					.findViewById(R.id.async_status_text)).stopShowStatus();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		getWindow().setFormat(PixelFormat.RGBA_8888);
		View currentView = getWindow().getDecorView();
		Drawable d = currentView.getBackground();
		if (d != null) {
			d.setDither(true);
		}
		isActivityShowed = true;
		// Registered on each resume and unregistered on each pause. The pairing matters because
		// unregistering a receiver that is not registered throws IllegalArgumentException.
		initBroadReceiver();
		checkAsyncTitleBarStatus();
		if (isNeedCheckPassword) {
			// Opened from the widget without permission: the home screen is launched instead of
			// leaving this screen in front.
			if (JijiApp.isOpenFromWidget() && !mCanShowWhenWidgetOpenedSceenShowing) {
				Intent intent = new Intent(Intent.ACTION_MAIN);
				intent.addCategory(Intent.CATEGORY_HOME);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			} else {
				MobclickAgent.onResume(this);
				JijiSession.getInstance().setInForeground(true);
				if (JijiSession.getInstance().isNeedPassword() && Setting.isCachedPasswd()) {
					Intent intent = new Intent(this, PasswordActivity.class);
					// Value 3 tells the password screen where it was opened from.
					intent.putExtra("com.cyvatix.message.key.passwordscreenfrom", 3);
					startActivity(intent);
				}
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onPause() {
		super.onPause();
		isActivityShowed = false;
		unregisterReceiver(asyncBroadcastReceiver);
		MobclickAgent.onPause(this);
	}
	
	@Override
	public void finish() {
		super.finish();
		// The exit transition runs after super.finish, and the password checker is reset on every
		// close.
		detectPageActivity();
		JijiSession.getInstance().resetPasswordChecker();
	}
	
	public void isNeedCheckPassword(boolean isNeedCheckPassword) {
		this.isNeedCheckPassword = isNeedCheckPassword;
	}
	
	public void attachPageActivity() {
		overridePendingTransition(PUSH_IN_ENTER_ANIMAN_RES,
				PUSH_IN_OUT_ANIMAN_RES);
	}

	public void detectPageActivity() {
		overridePendingTransition(PUSH_EXIT_ENTER_ANIMAN_RES,
				PUSH_EXIT_OUT_ANIMAN_RES);
	}

	/**
	 * True only between onResume and onPause; the receiver ignores status updates while it is
	 * false.
	 */
	private boolean isActivityShowed;
	
	private DatabaseHelper mDbhelper;
	
	private View mAsyncTitleBar;

	/**
	 * How long, in milliseconds, the green success bar stays before it fades.
	 */
	private static final int SHOW_FLOAT_TIME = 4000;
	private Handler mHandler = new Handler();
	/**
	 * Created once on first success and reused for every delayed hide.
	 */
	private Runnable mHideFloatRunnable;

	public AsyncBroadcastReceiver asyncBroadcastReceiver = new AsyncBroadcastReceiver();
	
	protected void setCanShowWhenWidgetOpenedSceenShowing(boolean canShow) {
		mCanShowWhenWidgetOpenedSceenShowing  = canShow;
	}
	
	/**
	 * Status updates need a non-empty "async_status_broadcast" extra and a visible screen. Every
	 * intent, whatever its action, is also passed to onReceiveBroadcastHandler for subclasses.
	 */
	public class AsyncBroadcastReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			String asyncAction = intent
					.getStringExtra("async_status_broadcast");
			if (!StringUtils.isNullOrEmpty(asyncAction)) {
				if (isActivityShowed) {
					boolean isAsyncStart = asyncAction
							.equals("async_status_broadcast_start");
					boolean isFailed = asyncAction
							.equals("async_status_broadcast_failed");
					updateAsyncStatus(isAsyncStart, isFailed);
				}
			}
			onReceiveBroadcastHandler(context, intent);
		}
	}
	
	/**
	 * Empty hook for subclasses that react to the weibo or message actions.
	 */
	public void onReceiveBroadcastHandler(Context context,
			Intent intent) {
	}
	
	/**
	 * Default: any non-start event marks memos as updated. The base class calls it only after the
	 * success bar has faded, with (false, false).
	 */
	public void processWhenReceiveAsyncBroadcast(boolean isStart, boolean isFailed) {
		if (!isStart) {
			JijiSession.getInstance().setHasUpdatedMemo(true);
		}
	}
	
	/**
	 * Covers the async action plus two common-status actions forwarded to the subclass hook.
	 */
	private void initBroadReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("async_status_broadcast");
		filter.addAction("common_status_broadcast_weibo");
		filter.addAction("common_status_broadcast_MESAGE");
		registerReceiver(asyncBroadcastReceiver, filter);
	}

	private void initRunnable() {
		if (mHideFloatRunnable == null) {
			mHideFloatRunnable = new Runnable() {
				@Override
				public void run() {
					if (mAsyncTitleBar != null) {
						hideFloatAnimation();
					}
				}
			};
		}
	}

	/**
	 * Start: blue bar with running text. Success: green bar, hidden SHOW_FLOAT_TIME later.
	 * Failure: hidden at once without the memo-updated flag.
	 */
	private void updateAsyncStatus(boolean isAsyncStart , boolean isFailed) {
		if (mAsyncTitleBar != null) {
			mAsyncTitleBar.setVisibility(View.VISIBLE);
			if (isAsyncStart) {
				((AsyncStatusTextView) mAsyncTitleBar
						.findViewById(R.id.async_status_text))
						.startAsyncStatus();
				mAsyncTitleBar.findViewById(R.id.async_status_container).setBackgroundResource(
							R.color.common_text_blue_color);
			} else {
				// 失败了
				if (isFailed) {
					hideAsyncTitleBar();
				} else {
					initRunnable();
					((AsyncStatusTextView) mAsyncTitleBar
							.findViewById(R.id.async_status_text)).endAsyncStatus();
					mAsyncTitleBar.findViewById(R.id.async_status_container).setBackgroundResource(
								R.color.green);
					mHandler.postDelayed(mHideFloatRunnable, SHOW_FLOAT_TIME);
				}
			}
		}
	}

	/**
	 * Plays the hide animation on the container. Only when it ends is the bar hidden and the
	 * refresh hook run.
	 */
	private void hideFloatAnimation() {
		Animation animation = AnimationUtils.loadAnimation(this,
				R.anim.async_status_hide);
		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Checked again because the bar can be cleared while the animation plays.
				if (mAsyncTitleBar != null) {
					hideAsyncTitleBar();
					// 没有失败，处理刷新页面的时间
					processWhenReceiveAsyncBroadcast(false, false);
				}
			}
		});
		mAsyncTitleBar.findViewById(R.id.async_status_container).startAnimation(
				animation);
	}
	
	/**
	 * Same widget redirect as in onResume, for subclasses to call at other points.
	 */
	protected void checkFromWidget() {
		if (JijiApp.isOpenFromWidget() && !mCanShowWhenWidgetOpenedSceenShowing) {
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_HOME);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		}
	}
}
