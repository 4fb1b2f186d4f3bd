package com.cyvatix.views;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * The home screen's pager. A ScrollChecker may claim a horizontal swipe for the content under the
 * finger (the calendar's month strip and memo pages), so that the pager does not turn the page.
 */
public class ScrollControlViewPager extends ViewPager {

	public interface ScrollChecker {
		/** x and y are screen coordinates; true keeps the swipe for the content */
		public boolean canScroll(View v, boolean checkV, int dx, int x, int y);
	}

	private ScrollChecker mScrollChecker;
	private final int[] mLocation = new int[2];

	public ScrollControlViewPager(Context context) {
		super(context);
	}

	public ScrollControlViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setScrollChecker(ScrollChecker scrollChecker) {
		mScrollChecker = scrollChecker;
	}

	@Override
	protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
		// the first call (v is the pager) has x and y in the pager's coordinates, the checker
		// compares screen ones; the recursive calls for the children go to ViewPager as they are
		if (v == this && mScrollChecker != null) {
			getLocationOnScreen(mLocation);
			if (mScrollChecker.canScroll(v, checkV, dx, x + mLocation[0], y + mLocation[1])) {
				return true;
			}
		}
		return super.canScroll(v, checkV, dx, x, y);
	}
}
