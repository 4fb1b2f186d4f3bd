/*
 * Process-wide singleton tracking whether the app is in the foreground and whether a password is
 * required, plus a memo-updated flag. Going to the background stamps the time, and coming back
 * after at least ten minutes turns the password requirement on.
 */
package com.cyvatix.modules.others;

import java.util.Date;

public class JijiSession {
	/**
	 * 睡眠模式时间为10分钟
	 */
	private static final int DEFAULT_SLEEP_TIME = 10 * 60 *1000;
	private static JijiSession mJiji;
	private Boolean mIsHasUpdatedMemo = false;
	private boolean mIsInForeground = true;
	private boolean mIsNeedPassword = true; 
	private Date mEndInForeground = null;

	private JijiSession() {
	}

	public static JijiSession getInstance() {
		if (mJiji == null) {
			mJiji = new JijiSession();
		}
		return mJiji;
	}

	public void setHasUpdatedMemo(Boolean mHasUpdatedMemo) {
		mIsHasUpdatedMemo = mHasUpdatedMemo;
	}

	public Boolean isHasUpdatedMemo() {
		return mIsHasUpdatedMemo;
	}
	public void resetPasswordChecker() {
		mEndInForeground = null;
		setNeedPassword(false);
	}
	public void setInForeground(boolean isInForeground) {
		if(!isInForeground) {
			mEndInForeground = new Date();
		} else if(isInForeground && mEndInForeground != null) {
			Date currentDate = new Date();
			// Example: backgrounded at 12:00:00 and resumed at 12:11:00 gives 660000 ms, at least
			// 600000, so a password is needed. Resuming after five minutes leaves the flag as it
			// was.
			if(currentDate.getTime() - mEndInForeground.getTime() >= DEFAULT_SLEEP_TIME) {
				setNeedPassword(true);
			}
			mEndInForeground = null;
		}
		this.mIsInForeground = isInForeground;
	}
	public boolean isInForeground() {
		return mIsInForeground;
	}

	public boolean isNeedPassword() {
		return mIsNeedPassword;
	}

	public void setNeedPassword(boolean isNeedPassword) {
		this.mIsNeedPassword = isNeedPassword;
	}
}
