package com.cyvatix.widgets.emilsjolander.components.StickyListHeaders;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the sticky-header list adapters: a subclass gives the item views, the header views and
 * the header ids; each row shows its group's header above the group's first item.
 */
public abstract class StickyListHeadersBaseAdapter extends BaseAdapter implements
		StickyListHeadersAdapter {

	private final Context mContext;
	private Drawable mDivider;
	private int mDividerHeight;
	/** Headers that rows no longer show, for reuse */
	private final List<View> mHeaderCache = new ArrayList<View>();

	public StickyListHeadersBaseAdapter(Context context) {
		mContext = context;
	}

	/** The item view at position, reusing convertView when it is not null */
	protected abstract View getView(int position, View convertView);

	@Override
	public void setDivider(Drawable divider) {
		mDivider = divider;
	}

	@Override
	public void setDivider(Drawable divider, int dividerHeight) {
		mDivider = divider;
		mDividerHeight = dividerHeight;
	}

	@Override
	public void setDividerHeight(int dividerHeight) {
		mDividerHeight = dividerHeight;
	}

	/** Whether the item at position is the first of its group */
	public boolean isHeaderPosition(int position) {
		return position == 0 || getHeaderId(position) != getHeaderId(position - 1);
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		WrapperView wrapper = convertView instanceof WrapperView ? (WrapperView) convertView
				: new WrapperView(mContext);
		View item = getView(position, wrapper.getItem());
		View header = null;
		if (isHeaderPosition(position)) {
			View oldHeader = wrapper.getHeader();
			if (oldHeader == null && !mHeaderCache.isEmpty()) {
				oldHeader = mHeaderCache.remove(mHeaderCache.size() - 1);
			}
			header = getHeaderView(position, oldHeader);
		}
		View dropped = wrapper.update(item, header, mDivider, mDividerHeight);
		if (dropped != null) {
			mHeaderCache.add(dropped);
		}
		return wrapper;
	}
}
