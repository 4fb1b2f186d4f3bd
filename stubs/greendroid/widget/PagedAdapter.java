package greendroid.widget;

import android.widget.BaseAdapter;

/**
 * Stand-in for GreenDroid's paged adapter: one view a page for a PagedView, plus the page the
 * pager goes back to when the data changes.
 */
public abstract class PagedAdapter extends BaseAdapter {

	/** The page to show after the data changed, or -1 when there is none. */
	public abstract int resetDataPosition();
}
