package com.cyvatix.widgets.commonsware.cwac.endless;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import com.cyvatix.widgets.commonsware.cwac.adapter.AdapterWrapper;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Wraps a list adapter and adds a pending row at its end. When the list shows that row, the next
 * data are fetched off the UI thread (cacheInBackground, which answers whether more remain), then
 * appended on it (appendCachedData), and the pending row goes away once nothing is left.
 */
public abstract class EndlessAdapter extends AdapterWrapper {

	private static final String TAG = "EndlessAdapter";

	private Context mContext;
	private int mPendingResource;
	private View mPendingView;
	private AtomicBoolean mKeepOnAppending = new AtomicBoolean(true);
	private Handler mMainHandler = new Handler(Looper.getMainLooper());

	/** Runs on a worker thread; true when more data may follow */
	protected abstract boolean cacheInBackground() throws Exception;

	/** Runs on the UI thread after cacheInBackground, to add its data to the wrapped adapter */
	protected abstract void appendCachedData();

	public EndlessAdapter(Context context, ListAdapter wrapped, int pendingResource) {
		super(wrapped);
		mContext = context;
		mPendingResource = pendingResource;
	}

	protected Context getContext() {
		return mContext;
	}

	/** The wrapped adapter, for callers outside the subclass */
	public ListAdapter getWrapListAdapter() {
		return getWrappedAdapter();
	}

	/**
	 * Whether the pending row is shown and more data asked for. May be called from the worker
	 * thread; the count changes, and the list is told, on the UI thread.
	 */
	public void setKeepOnAppending(final boolean keepOnAppending) {
		if (Looper.myLooper() != Looper.getMainLooper()) {
			mMainHandler.post(new Runnable() {
				@Override
				public void run() {
					setKeepOnAppending(keepOnAppending);
				}
			});
		} else if (mKeepOnAppending.getAndSet(keepOnAppending) != keepOnAppending) {
			notifyDataSetChanged();
		}
	}

	private boolean isPendingPosition(int position) {
		return mKeepOnAppending.get() && position == super.getCount();
	}

	@Override
	public int getCount() {
		return mKeepOnAppending.get() ? super.getCount() + 1 : super.getCount();
	}

	@Override
	public Object getItem(int position) {
		return position >= super.getCount() ? null : super.getItem(position);
	}

	@Override
	public long getItemId(int position) {
		return position >= super.getCount() ? -1 : super.getItemId(position);
	}

	@Override
	public int getItemViewType(int position) {
		return position >= super.getCount() ? IGNORE_ITEM_VIEW_TYPE : super.getItemViewType(position);
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		return position < super.getCount() && super.isEnabled(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (isPendingPosition(position)) {
			if (mPendingView == null) {
				mPendingView = getPendingView(parent);
				new AppendTask().execute();
			}
			return mPendingView;
		}
		return super.getView(position, convertView, parent);
	}

	/** The pending row: the pendingResource layout */
	protected View getPendingView(ViewGroup parent) {
		return LayoutInflater.from(mContext).inflate(mPendingResource, parent, false);
	}

	private class AppendTask extends AsyncTask<Void, Void, Exception> {
		private boolean mMore;

		@Override
		protected Exception doInBackground(Void... params) {
			try {
				mMore = cacheInBackground();
				return null;
			} catch (Exception e) {
				return e;
			}
		}

		@Override
		protected void onPostExecute(Exception e) {
			if (e == null) {
				mKeepOnAppending.set(mMore);
				appendCachedData();
			} else {
				// a failed fetch stops the appending
				Log.e(TAG, "Exception in cacheInBackground()", e);
				mKeepOnAppending.set(false);
			}
			mPendingView = null;
			notifyDataSetChanged();
		}
	}
}
