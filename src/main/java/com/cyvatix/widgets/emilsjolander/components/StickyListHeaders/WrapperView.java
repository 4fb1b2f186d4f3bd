package com.cyvatix.widgets.emilsjolander.components.StickyListHeaders;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * One row of a sticky-header list: the group's header above its first item, or the list's
 * divider above any other item.
 */
public class WrapperView extends LinearLayout {

	private View mHeader;
	private View mItem;
	private ImageView mDivider;

	public WrapperView(Context context) {
		super(context);
		setOrientation(VERTICAL);
	}

	public View getHeader() {
		return mHeader;
	}

	public View getItem() {
		return mItem;
	}

	/**
	 * Puts header (or, without one, the divider) and item in this row; returns the header that
	 * the row no longer shows, for reuse, or null.
	 */
	public View update(View item, View header, Drawable divider, int dividerHeight) {
		View droppedHeader = mHeader != header ? mHeader : null;
		removeAllViews();
		mHeader = header;
		mItem = item;
		detach(header);
		detach(item);
		if (header != null) {
			addView(header, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
		} else if (divider != null && dividerHeight > 0) {
			if (mDivider == null) {
				mDivider = new ImageView(getContext());
				mDivider.setScaleType(ImageView.ScaleType.FIT_XY);
			}
			mDivider.setImageDrawable(divider);
			addView(mDivider, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dividerHeight));
		}
		addView(item, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		return droppedHeader;
	}

	private static void detach(View view) {
		if (view != null && view.getParent() instanceof ViewGroup) {
			((ViewGroup) view.getParent()).removeView(view);
		}
	}
}
