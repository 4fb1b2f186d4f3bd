/*
 * Shows a list of Weibo_comment rows with user, content, formatted time and an optional avatar
 * image. How avatars load depends on a scrolling flag set through OnScrolling or setScrollState.
 * When the list is idle, an avatar missing from AsyncImageLoader's cache is loaded right away;
 * while scrolling, the ImageView is tagged with an ImageInfo naming the URL and local path. A
 * cached avatar is shown directly in both cases. The local cache path is the weibo cache directory
 * plus the MD5 string of the avatar URL.
 */
package com.cyvatix.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvatix.R;
import com.cyvatix.models.db.Weibo_comment;
import com.cyvatix.models.share.CommentBasicModel;
import com.cyvatix.modules.async.HttpApiPost;
import com.cyvatix.utils.AsyncImageLoader;
import com.cyvatix.utils.DateUtils;
import com.cyvatix.utils.FileUtils;
import com.cyvatix.utils.StringUtils;
import com.cyvatix.utils.ThemeUtils;
import com.cyvatix.views.CommonPullRefreshListView;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class CommentsListAdapter extends BaseAdapter implements CommonPullRefreshListView.OnScrollingStateListener {
	private Context mContext;
	private List<Weibo_comment> mItems;
	private AsyncImageLoader mAsyncImageLoader;
	/**
	 * True while the list reports scrolling; decides whether uncached avatars are loaded now or
	 * only tagged.
	 */
	private boolean mIsScrolling;

	/**
	 * The holder wraps a single image, comment_thumb, as index 0 of the loading cache, and is
	 * tagged with the position of the row that first created it.
	 */
	private class ViewHolder extends CommonPullRefreshListView.ImageViewLoadingCache {
		private TextView mCommentUser;
		private TextView mCommentTime;
		private TextView mCommentContent;
		private RelativeLayout mRelativeLayout;
		private RelativeLayout mCommentLayout;
		
		public ViewHolder(View baseView, int[] imageIds, String id) {
			super(baseView, imageIds, id);
			mRelativeLayout = (RelativeLayout) baseView.findViewById(R.id.comment_image_layout);
			mCommentUser = (TextView) baseView.findViewById(R.id.comment_user);
			mCommentTime = (TextView) baseView.findViewById(R.id.comment_time);
			mCommentContent = (TextView) baseView.findViewById(R.id.comment_content);
			mCommentLayout = (RelativeLayout) baseView.findViewById(R.id.comment_layout);
		}
		
	}

	public CommentsListAdapter(Context context, List<Weibo_comment> items) {

		mContext = context;
		mItems = items;
		mAsyncImageLoader = AsyncImageLoader.getInstance();
	}

	@Override
	public int getCount() {
		// A null list counts as empty; getItem returns null only in that case and otherwise
		// indexes the list directly.
		return mItems == null ? 0 : mItems.size();
	}

	@Override
	public Object getItem(int position) {
		return mItems == null ? null : mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		Weibo_comment item = mItems.get(position);

		View rowView = convertView;

		ViewHolder viewCache;
		if (rowView == null) {
			LayoutInflater inflater = LayoutInflater.from(mContext);
			rowView = inflater.inflate(R.layout.comment_list_item, null);
			viewCache = new ViewHolder(rowView, new int[]{R.id.comment_thumb}, String.valueOf(position));
			rowView.setTag(viewCache);
		} else {
			viewCache = (ViewHolder)rowView.getTag();
		}
		
		String userName = item.getCommentsuser();
		String content = item.getCommentscontent();
		viewCache.mCommentContent.setText(content);
		viewCache.mCommentUser.setText(userName);
		
		// The comment time is stored as a string of epoch milliseconds; it is parsed, turned into
		// a Date in the default time zone, and formatted as "yyyy-MM-dd HH:mm".
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(Long.parseLong(item.getCommentstime()));
		Date date = c.getTime();
		String time = DateUtils.transform(date, "yyyy-MM-dd HH:mm");
		viewCache.mCommentTime.setText(time);
		CommentBasicModel basicModel = new CommentBasicModel(item.getCommentstype(),
				item.getWeiboid(), item.getCommentsid());
		// Ties the comment layout to this comment's type, weibo id and comment id through its tag.
		viewCache.mCommentLayout.setTag(basicModel);
		
		ImageView imageView = viewCache.getImageView(0);
		
		// The image tag is cleared first so a recycled row does not keep a deferred ImageInfo that
		// belonged to an earlier comment.
		imageView.setTag(null);
		String thumbUrl = item.getCommentsavatar();
		// With no avatar URL the whole image area is hidden; otherwise the default user icon is
		// shown until a real image replaces it.
		if (StringUtils.isNullOrEmpty(thumbUrl)) {
			viewCache.mRelativeLayout.setVisibility(View.GONE);
		} else {
			viewCache.mRelativeLayout.setVisibility(View.VISIBLE);
			imageView.setImageResource(ThemeUtils.getDefaultUserIcon());
			String localpath = FileUtils.getWeiboCachePath() + HttpApiPost.getMD5Str(thumbUrl);
			Drawable cachedImage = mAsyncImageLoader.getImageFromChache(localpath);
			// When idle, an uncached avatar is handed to the loader with both the cache path and
			// the URL, and a cached one is drawn at once with the tag left empty.
			if (!mIsScrolling) {
				if (cachedImage == null) {
					mAsyncImageLoader.loadingImage(imageView, localpath, thumbUrl);
				} else {
					imageView.setTag(null);
					imageView.setImageDrawable(cachedImage);
				}
			} else {
				if (cachedImage != null) {
					imageView.setTag(null);
					imageView.setImageDrawable(cachedImage);
				} else {
					// Defer loading while scrolling; remember what to load later
					imageView.setImageResource(ThemeUtils.getDefaultUserIcon());
					CommonPullRefreshListView.ImageInfo imageInfo = new CommonPullRefreshListView.ImageInfo();
					imageInfo.setImageUrl(thumbUrl);
					imageInfo.setLocalPath(localpath);
					imageView.setTag(imageInfo);
				}
			}
		}
		return rowView;
	}

	@Override
	public void OnScrolling(final boolean isScrolling) {
		mIsScrolling = isScrolling;
	}

	/**
	 * Replaces the whole list and redraws; the new list is used as given.
	 */
	public void refresh(List<Weibo_comment> items) {
		mItems = items;
		notifyDataSetChanged();
	}
	
	/**
	 * Same effect as OnScrolling; it only sets the flag, so rows already bound while scrolling
	 * keep their ImageInfo tags until they are bound again or loaded elsewhere.
	 */
	public void setScrollState(boolean isScrolling){
		mIsScrolling = isScrolling;
	}
}
