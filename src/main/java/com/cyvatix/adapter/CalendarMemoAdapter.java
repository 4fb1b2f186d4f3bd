/*
 * A greendroid PagedAdapter that turns each Memo into a page showing an optional photo thumbnail,
 * the memo text, and at most two at entries and two loc entries. It keeps the list it was given,
 * not a copy, so getCount, getItem and resetDataPosition all read that same list. Views are
 * recycled through a ViewHolder kept in the view's tag.
 */
package com.cyvatix.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyvatix.R;
import com.cyvatix.models.db.Memo;
import com.cyvatix.utils.StringUtils;
import com.cyvatix.views.SingleShotImageView;

import greendroid.widget.PagedAdapter;

import java.util.List;

public class CalendarMemoAdapter extends PagedAdapter {
	private int resLayout;
	private List<Memo> memos;
	private Context mContext;
	
	static class ViewHolder {
		public LinearLayout memoItemLayout;
		public TextView memoContent;
		public SingleShotImageView photo;
		public TextView atTextView1;
		public TextView atTextView2;
		public TextView locTextView1;
		public TextView locTextView2;
	}
	
	public CalendarMemoAdapter(Context ctx, int resLayout, List<Memo> objects){
		mContext = ctx;
		this.resLayout = resLayout;
		this.memos = objects;
	}
	
	/**
	 * Out-of-range positions, negative ones included, return null instead of throwing; getView
	 * then returns the view without filling it.
	 */
	public Memo getItem(int position) {
		if (position < this.memos.size() && position >= 0) {
			return this.memos.get(position);
		} else {
			return null;
		}
	}

	public long getItemId(int position) {
		return 0;
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		ViewHolder holder;
		// Only a newly inflated view gets its child views looked up; recycled views bring their
		// holder back through the tag.
		if (v == null) {
			LayoutInflater vi = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(resLayout, null);
			holder = new ViewHolder();
			holder.memoContent = (TextView) v
					.findViewById(R.id.calendar_memo_text);
			holder.photo = (SingleShotImageView) v
					.findViewById(R.id.calendar_memo_photo);
			holder.atTextView1 = (TextView) v.findViewById(R.id.calendar_pepoles1);
			holder.atTextView2 = (TextView) v.findViewById(R.id.calendar_pepoles2);
			holder.locTextView1 = (TextView) v.findViewById(R.id.calendar_places1);
			holder.locTextView2 = (TextView) v.findViewById(R.id.calendar_places2);
			holder.memoItemLayout = (LinearLayout) v.findViewById(R.id.calendar_memo_item);
			v.setTag(holder);
		}
		else {
			holder = (ViewHolder) convertView.getTag();
		}
		Memo memo = this.getItem(position);
		if (memo == null) {
			return v;
		}
		// The photo view is shown only when the memo has a photo and the file exists; in every
		// other case it is hidden.
		if (memo.hasPhoto() && memo.isPhotoExisted()) {
			Bitmap bitmap = memo.getPhotoThumbBitmap();
			if (bitmap != null) {
				holder.photo.setImageBitmap(bitmap);
			}
			holder.photo.setImageBitmap(bitmap);
			holder.photo.setVisibility(View.VISIBLE);
		}
		else {
			holder.photo.setVisibility(View.GONE);
		}

		// Null or empty content is written as "" so text left over from a recycled view is
		// cleared.
		if (StringUtils.isNullOrEmpty(memo.getContent())) {
			holder.memoContent.setText("");
		} else {
			holder.memoContent.setText(memo.getContent());
		}

		List<String> atsList = memo.getAtList();
		List<String> locList = memo.getLocList();
		int atSize = atsList.size();
		int locSize = locList.size();
		// All four entry views are hidden first, and the loops then reveal only as many as the
		// memo has, up to two each. Example: three at entries fill atTextView1 and atTextView2,
		// and the loop breaks at i = 2; an empty list leaves both hidden.
		holder.atTextView1.setVisibility(View.GONE);
		holder.atTextView2.setVisibility(View.GONE);
		holder.locTextView1.setVisibility(View.GONE);
		holder.locTextView2.setVisibility(View.GONE);
		for (int i = 0; i < atSize; i++) {
			if (i == 0) {
				holder.atTextView1.setVisibility(View.VISIBLE);
				holder.atTextView1.setText(atsList.get(i));
				
			} else if (i == 1) {
				holder.atTextView2.setVisibility(View.VISIBLE);
				holder.atTextView2.setText(atsList.get(i));
				
			} else {
				break;
			}

		}
		for (int i = 0; i < locSize; i++) {
			if (i == 0) {
				holder.locTextView1.setVisibility(View.VISIBLE);
				holder.locTextView1.setText(locList.get(i));
				
			} else if (i == 1) {
				holder.locTextView2.setVisibility(View.VISIBLE);
				holder.locTextView2.setText(locList.get(i));
				
			} else {
				break;
			}
		}
		return v;
	}

	@Override
	public int getCount() {
		return this.memos.size();
	}

	@Override
	public int resetDataPosition() {
		return (this.memos.size() > 0) ? 0 : -1;
	}
}
