package com.cyvatix.widgets.emilsjolander.components.StickyListHeaders;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.cyvatix.widgets.commonsware.cwac.endless.EndlessAdapter;

/**
 * A list whose group headers stay at the top while their group scrolls under them; the next
 * group's header pushes the old one out. The adapter is a StickyListHeadersAdapter, or, while
 * wrapping is enabled (the default), an EndlessAdapter around one.
 */
public class StickyListHeadersListView extends ListView {

	private boolean mWrapAdapterEnable = true;
	private View mHeader;
	private long mHeaderId = -1;
	private boolean mHasHeaderId;
	private Drawable mDivider;
	private int mDividerHeight;

	public StickyListHeadersListView(Context context) {
		super(context);
	}

	public StickyListHeadersListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public StickyListHeadersListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		super.setAdapter(adapter);
		mWrapAdapterEnable = true;
		mHeader = null;
		mHasHeaderId = false;
		passDivider();
	}

	/** false when the adapter set is the sticky adapter itself, not a wrapper around it; setAdapter turns it on again */
	public void setWrapAdapterEnable(boolean enable) {
		mWrapAdapterEnable = enable;
		passDivider();
	}

	/** The list's own divider is drawn by the rows, between items of a group only */
	private void passDivider() {
		if (getDivider() != null) {
			mDivider = getDivider();
			mDividerHeight = getDividerHeight();
		}
		StickyListHeadersAdapter adapter = getStickyAdapter();
		if (adapter != null && mDivider != null) {
			adapter.setDivider(mDivider, mDividerHeight);
			setDivider(null);
			setDividerHeight(0);
		}
	}

	private StickyListHeadersAdapter getStickyAdapter() {
		ListAdapter adapter = getAdapter();
		if (adapter instanceof HeaderViewListAdapter) {
			adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
		}
		if (mWrapAdapterEnable && adapter instanceof EndlessAdapter) {
			adapter = ((EndlessAdapter) adapter).getWrapListAdapter();
		}
		return adapter instanceof StickyListHeadersAdapter ? (StickyListHeadersAdapter) adapter
				: null;
	}

	/** How far, in pixels, the list is scrolled from its very top; 0 at the top */
	public int getListViewOffset() {
		View first = getChildAt(0);
		if (first == null) {
			return 0;
		}
		return getFirstVisiblePosition() * first.getHeight() + getPaddingTop() - first.getTop();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		StickyListHeadersAdapter adapter = getStickyAdapter();
		int position = getFirstVisiblePosition() - getHeaderViewsCount();
		int count = adapter == null ? 0 : ((ListAdapter) adapter).getCount();
		View first = getChildAt(0);
		if (first == null || position < 0 || position >= count
				|| (position == 0 && first.getTop() >= getPaddingTop())) {
			// at the very top the first row shows its own header
			return;
		}
		long headerId = adapter.getHeaderId(position);
		if (mHeader == null || !mHasHeaderId || headerId != mHeaderId) {
			mHeader = adapter.getHeaderView(position, mHeader);
			mHeaderId = headerId;
			mHasHeaderId = true;
			int width = getWidth() - getPaddingLeft() - getPaddingRight();
			mHeader.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			mHeader.layout(0, 0, width, mHeader.getMeasuredHeight());
		}
		// the next group's first row pushes the header up
		int top = getPaddingTop();
		View second = getChildAt(1);
		if (second != null && position + 1 < count && adapter.getHeaderId(position + 1) != headerId
				&& second.getTop() < top + mHeader.getHeight()) {
			top = second.getTop() - mHeader.getHeight();
		}
		int saveCount = canvas.save();
		canvas.clipRect(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(),
				getHeight() - getPaddingBottom());
		canvas.translate(getPaddingLeft(), top);
		mHeader.draw(canvas);
		canvas.restoreToCount(saveCount);
	}
}
