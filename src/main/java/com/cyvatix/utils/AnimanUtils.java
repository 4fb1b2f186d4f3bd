package com.cyvatix.utils;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Open and close animations of the action drawers under list rows.
 */
public class AnimanUtils {

	private static final int EXPAND_DURATION = 250;

	public interface AnimationExpandListener {
		public void expandStart(boolean isExpand);

		public void expandEnd(boolean isExpand);
	}

	/**
	 * Grows the drawer from nothing to its full height (expand) or shrinks it away. The drawer is
	 * visible from the start of an expand and gone at the end of a collapse. The caller sets the
	 * animation on the drawer and starts it.
	 */
	public static Animation expand(final View drawer, final boolean expand,
			final AnimationExpandListener listener) {
		final int targetHeight;
		if (expand) {
			View parent = (View) drawer.getParent();
			int width = parent != null ? parent.getWidth() : 0;
			drawer.measure(width > 0 ? View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST)
					: View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
			targetHeight = drawer.getMeasuredHeight();
			// 1, not 0: a view of no height may not be drawn, and then its animation never runs
			drawer.getLayoutParams().height = 1;
			drawer.setVisibility(View.VISIBLE);
		} else {
			targetHeight = drawer.getHeight();
		}

		Animation animation = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				float rate = expand ? interpolatedTime : 1 - interpolatedTime;
				drawer.getLayoutParams().height = Math.max(1, (int) (targetHeight * rate));
				drawer.requestLayout();
			}

			@Override
			public boolean willChangeBounds() {
				return true;
			}
		};
		animation.setDuration(EXPAND_DURATION);
		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				if (listener != null) {
					listener.expandStart(expand);
				}
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				if (!expand) {
					drawer.setVisibility(View.GONE);
				}
				drawer.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
				drawer.requestLayout();
				if (listener != null) {
					listener.expandEnd(expand);
				}
			}
		});
		return animation;
	}
}
