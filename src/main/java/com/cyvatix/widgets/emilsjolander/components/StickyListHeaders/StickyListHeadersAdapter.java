package com.cyvatix.widgets.emilsjolander.components.StickyListHeaders;

import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * Items with equal getHeaderId values form one group and share the header view returned by
 * getHeaderView.
 */
public interface StickyListHeadersAdapter {

    public abstract void setDivider(Drawable divider);

    public void setDivider(Drawable divider, int dividerHeight);

    public void setDividerHeight(int dividerHeight);

    /**
     * Return a header view for the item at position.
     *
     * @param position
     *            the position at which is header will be displayed
     */
    public abstract View getHeaderView(int position, View convertView);

    /**
     * Return the header ID for the item at position. If two items have the same
     * header ID they are consired to belong to the same group.
     *
     * @param position
     *            Adapter position to query
     * @return The header ID
     */
    public abstract long getHeaderId(int position);

}
