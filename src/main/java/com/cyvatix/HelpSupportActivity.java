/*
 * Shows help pages in a view flipper that the user moves through with vertical flings. An upward
 * fling advances and a downward fling goes back. An upward fling on the last page leaves the help.
 * When the activity was launched with the first-install extra, leaving marks help as seen, opens
 * the password screen or the main screen, and starts sync. Otherwise it finishes and calls
 * attachPageActivity.
 */
package com.cyvatix;

import android.content.Intent;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ViewFlipper;

import com.cyvatix.models.others.Setting;

public class HelpSupportActivity extends BaseActivity implements GestureDetector.OnGestureListener {

	private ViewFlipper mViewFlipper;
	private GestureDetector detector;
	private View mStartView;
	private View mEndView;
	/**
	 * Intent extra key; when true, leaving from the last page follows the first-install path in
	 * finishHelp.
	 */
	public static final String KEY_FROM_FIRST_INSTALL = "com.cyvatix.HelpSupportActivity.install";
	private boolean isFromInstall = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentViewWithOutTitleBar(R.layout.help_support);
		this.isNeedCheckPassword(false);
		// The detector receives touches only through onTouchEvent below.
		detector = new GestureDetector(this);
		mViewFlipper = (ViewFlipper) findViewById(R.id.help_view_flipper);
		initView();
		initialize();
	}

	@Override
	public boolean isNeedShowCustomTitle() {
		return false;
	}

	@Override
	public boolean isNeedStickTheme() {
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	private void initView() {
		// First and last pages are cached so onFling can detect either end by comparing them with
		// the current view.
		mStartView = mViewFlipper.getChildAt(0);
		mEndView = mViewFlipper.getChildAt(mViewFlipper.getChildCount() - 1);
	}

	private void initialize() {
		Intent intent = getIntent();
		if (intent != null) {
			isFromInstall = intent.getBooleanExtra(KEY_FROM_FIRST_INSTALL, false);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return detector.onTouchEvent(event);
	}

	public boolean onDown(MotionEvent e) {
		return false;
	}

	public void onShowPress(MotionEvent e) {
	}

	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return false;
	}

	public void onLongPress(MotionEvent e) {
	}

	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// A fling counts only when vertical travel exceeds 100 pixels; e1 is the down event, so a
		// positive difference means the finger moved up.
		if (e1.getY() - e2.getY() > 100) {
			if (!mViewFlipper.getCurrentView().equals(mEndView)) {
				mViewFlipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.push_up_in));
				mViewFlipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.push_up_out));
				mViewFlipper.showNext();
				return true;
			} else {
				if (isFromInstall) {
					Setting.setHelpSupport(true);
					finishHelp();
				} else {
					finish();
					attachPageActivity();
				}
			}
		} else if (e1.getY() - e2.getY() < -100) {
			if (!mViewFlipper.getCurrentView().equals(mStartView)) {
				mViewFlipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.push_down_out));
				mViewFlipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.push_down_in));
				mViewFlipper.showPrevious();
			}
			// Returns true even on the first page, where nothing changes, so the downward fling is
			// still consumed.
			return true;
		}
		return false;
	}

	private void finishHelp() {
		// With a cached password the password screen opens first with extra value 1; otherwise the
		// main screen opens directly, and sync starts in both cases before this activity finishes.
		if (Setting.isCachedPasswd()) {
			Intent intent = new Intent(HelpSupportActivity.this, PasswordActivity.class);
			intent.putExtra("com.cyvatix.message.key.passwordscreenfrom", 1);
			startActivity(intent);
		} else {
			Intent intent = new Intent(HelpSupportActivity.this, MainActivity.class);
			startActivity(intent);
		}
		JijiApp.getInstance().startAsync();
		finish();
	}

}
