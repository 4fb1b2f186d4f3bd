/*
 * Feeds a pull-to-refresh list of recommended notes, with an optional header row at the top. While
 * mHasMessageTitle is set, position 0 is the header, which has its own view type and layout, and
 * every later position maps to mItems at position minus one. Note rows reuse a ViewHolder stored
 * in the view's tag; its image slots come from the list view's ImageViewLoadingCache. The list
 * view reports its scroll state through OnScrolling, and loadImage uses it to choose between
 * fetching an image now and leaving an ImageInfo in the ImageView's tag as the pending load.
 * refresh swaps the list, but setHasMessageTitle does not redraw on its own.
 */
package com.cyvatix.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvatix.R;
import com.cyvatix.models.db.RecommendNotes;
import com.cyvatix.models.others.Setting;
import com.cyvatix.utils.AsyncImageLoader;
import com.cyvatix.utils.DateUtils;
import com.cyvatix.utils.StringUtils;
import com.cyvatix.utils.ThemeUtils;
import com.cyvatix.views.CommonPullRefreshListView;

import java.util.Date;
import java.util.List;

/**
 * 推荐日记列表。有新消息时第一行是消息提示（getItem 返回未读数 Integer），其余行是日记。
 * 滚动时只显示缓存中的图片，缺的图片记在tag里，停止滚动后再加载。
 */
public class RecommendNotesListAdapter extends BaseAdapter implements CommonPullRefreshListView.OnScrollingStateListener {
	private Context mContext;
	private List<RecommendNotes> mItems;
	private AsyncImageLoader mAsyncImageLoader;
	/**
	 * Changed only by OnScrolling, and false until the list first reports.
	 */
	private boolean mIsScrolling;
	/**
	 * Adds one row at the top. A change needs a following notifyDataSetChanged, because the setter
	 * does not call it.
	 */
	private boolean mHasMessageTitle = false;

	private class ViewHolder extends CommonPullRefreshListView.ImageViewLoadingCache {
		private TextView mTitle;
		private TextView mContent;
		private TextView mNickname;
		private TextView mTime;
		private TextView mCommentCount;
		private TextView mFavorCount;

		/**
		 * 图片0是日记缩略图，1是作者头像。
		 */
		public ViewHolder(View baseView, int[] imageIds, String id) {
			super(baseView, imageIds, id);
			mTitle = (TextView) baseView.findViewById(R.id.recommend_note_title);
			mContent = (TextView) baseView.findViewById(R.id.recommend_notes_content);
			mNickname = (TextView) baseView.findViewById(R.id.recommend_note_nickname);
			mTime = (TextView) baseView.findViewById(R.id.recommend_note_time);
			mCommentCount = (TextView) baseView.findViewById(R.id.comment_count);
			mFavorCount = (TextView) baseView.findViewById(R.id.favor_count);
		}
	}

	public RecommendNotesListAdapter(Context context, List<RecommendNotes> items) {
		mContext = context;
		mItems = items;
		mAsyncImageLoader = AsyncImageLoader.getInstance();
	}

	@Override
	public int getCount() {
		// Example: 10 notes with the header gives 11 rows; a null list with the header gives 1.
		return (mItems == null ? 0 : mItems.size()) + (mHasMessageTitle ? 1 : 0);
	}

	@Override
	public Object getItem(int position) {
		if (mHasMessageTitle) {
			if (position == 0) {
				// Boxed so that getView can tell the header from a note with instanceof.
				return Integer.valueOf(Setting.getAsyncUserCache().getUnReadMessageCount());
			}
			// Skips the header: position 3 becomes note index 2.
			position--;
		}
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		// Two types keep recycled header and note views apart, so the convertView handed to
		// getView always matches its row's layout.
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		return (mHasMessageTitle && position == 0) ? 1 : 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Object item = getItem(position);
		// The header layout is used as it is, and no data is bound to it.
		if (item instanceof Integer) {
			View titleView = convertView;
			if (titleView == null) {
				titleView = LayoutInflater.from(mContext).inflate(R.layout.recommend_notes_message_title, null);
			}
			return titleView;
		}
		RecommendNotes note = (RecommendNotes) item;
		ViewHolder viewCache;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.recommend_notes_list_item, null);
			viewCache = new ViewHolder(convertView, new int[] { R.id.recommend_note_thumb, R.id.recommend_note_avatar },
					String.valueOf(position));
			convertView.setTag(viewCache);
		} else {
			viewCache = (ViewHolder) convertView.getTag();
		}
		viewCache.mTitle.setText(note.getTitle());
		viewCache.mContent.setText(note.getTopContent(100));
		viewCache.mNickname.setText(note.getNickname());
		Date date = RecommendNotes.getDate(note.getCreatetime());
		// When getDate returns null for the stored time, the field is left empty.
		viewCache.mTime.setText(date == null ? "" : DateUtils.transform(date, "yyyy-MM-dd HH:mm"));
		viewCache.mCommentCount.setText(mContext.getString(R.string.weibo_comment_count,
				note.getWexcommentcount() == null ? 0 : note.getWexcommentcount()));
		viewCache.mFavorCount.setText(mContext.getString(R.string.weibo_favor_count,
				note.getWexfavourcount() == null ? 0 : note.getWexfavourcount()));

		ImageView thumbView = viewCache.getImageView(0);
		if (StringUtils.isNullOrEmpty(note.getThumburl())) {
			// Clears any pending ImageInfo left by an earlier note on this recycled view before
			// the thumbnail is hidden.
			thumbView.setTag(null);
			thumbView.setVisibility(View.GONE);
		} else {
			thumbView.setVisibility(View.VISIBLE);
			loadImage(thumbView, RecommendNotes.getLocalThumbPath(note.getThumburl()), note.getThumburl(),
					ThemeUtils.getDefaultRecommendIcon());
		}
		ImageView avatarView = viewCache.getImageView(1);
		if (StringUtils.isNullOrEmpty(note.getAvatar())) {
			avatarView.setTag(null);
			// A missing avatar URL shows the default user icon; the avatar, unlike the thumbnail,
			// is never hidden.
			avatarView.setImageResource(ThemeUtils.getDefaultUserIcon());
		} else {
			loadImage(avatarView, RecommendNotes.getLocalPhotoPath(note.getAvatar()), note.getAvatar(),
					ThemeUtils.getDefaultUserIcon());
		}
		return convertView;
	}

	/**
	 * 缓存中有图片就显示；没有时，空闲则异步加载，滚动中则先显示默认图并把待加载的图片记在tag里。
	 */
	private void loadImage(ImageView imageView, String localPath, String url, int defaultRes) {
		// Drops a stale ImageInfo from the note this view showed before; only the scrolling branch
		// sets a new one.
		imageView.setTag(null);
		// The cache is looked up by the local path, not by the URL.
		Drawable cachedImage = mAsyncImageLoader.getImageFromChache(localPath);
		if (cachedImage != null) {
			imageView.setImageDrawable(cachedImage);
		} else if (!mIsScrolling) {
			// The default image stays in place until the loader fills in this view.
			imageView.setImageResource(defaultRes);
			mAsyncImageLoader.loadingImage(imageView, localPath, url);
		} else {
			imageView.setImageResource(defaultRes);
			CommonPullRefreshListView.ImageInfo imageInfo = new CommonPullRefreshListView.ImageInfo();
			imageInfo.setImageUrl(url);
			imageInfo.setLocalPath(localPath);
			imageView.setTag(imageInfo);
		}
	}

	@Override
	public void OnScrolling(boolean isScrolling) {
		// Only the flag is stored here; images left pending while scrolling stay in their views'
		// tags.
		mIsScrolling = isScrolling;
	}

	/**
	 * 换成新的列表并刷新所有行。
	 */
	public void refresh(List<RecommendNotes> items) {
		mItems = items;
		notifyDataSetChanged();
	}

	/**
	 * 列表中是否已有同一nid的日记。
	 */
	public boolean checkRecommendNotesInList(RecommendNotes recommendNotes) {
		if (mItems != null && recommendNotes != null) {
			for (RecommendNotes note : mItems) {
				// Notes with a null nid never match, and a null argument or a null list returns
				// false.
				if (note.getNid() != null && note.getNid().equals(recommendNotes.getNid())) {
					return true;
				}
			}
		}
		return false;
	}

	public void setHasMessageTitle(boolean hasMessageTitle) {
		mHasMessageTitle = hasMessageTitle;
	}

	public boolean hasMessageTitle() {
		return mHasMessageTitle;
	}
}
