/*
 * Binds a list of MessageModel items to rows that show the message text, a formatted time and an
 * avatar; for a message whose type is 3 or 2 and that has a related note, the row also shows that
 * note's thumbnail, or a text excerpt when the note has no thumbnail. Every image goes through the
 * shared AsyncImageLoader cache. A scrolling flag decides between starting a load and only showing
 * what is already cached. That flag is set through OnScrolling or setScrollState and is read on
 * each getView, so it affects only rows bound after it changes. refresh swaps the whole list and
 * redraws.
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
import com.cyvatix.models.db.RecommendNotes;
import com.cyvatix.modules.message.MessageModel;
import com.cyvatix.utils.AsyncImageLoader;
import com.cyvatix.utils.DateUtils;
import com.cyvatix.utils.StringUtils;
import com.cyvatix.utils.ThemeUtils;
import com.cyvatix.views.CommonPullRefreshListView;

import java.util.Date;
import java.util.List;

/**
 * Holds the caller's list by reference, so changes to it show up only after notifyDataSetChanged,
 * for example through refresh.
 */
public class MessageListAdapter extends BaseAdapter implements CommonPullRefreshListView.OnScrollingStateListener {
	private List<MessageModel> mItems;
	private Context mContext;
	private boolean mIsScrolling;
	private AsyncImageLoader mAsyncImageLoader;

	public MessageListAdapter(Context context, List<MessageModel> messages) {
		this.mContext = context;
		this.mItems = messages;
		this.mAsyncImageLoader = AsyncImageLoader.getInstance();
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so getView is never asked for a row while mItems is null.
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
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewCache;
		MessageModel message = mItems.get(position);
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.message_list_item, null);
			// The two ids set the index order used below: index 0 is the note thumbnail and index
			// 1 is the avatar. The id string is the position at inflation time, and a recycled row
			// keeps it.
			viewCache = new ViewHolder(convertView, new int[] { R.id.message_thumb, R.id.message_avatar },
					String.valueOf(position));
			convertView.setTag(viewCache);
		} else {
			viewCache = (ViewHolder) convertView.getTag();
		}
		
		String content = message.getMessageContent();
		viewCache.mMessageContent.setText(content);
		// A null date clears the field, so a recycled row never keeps the previous item's time.
		Date date = RecommendNotes.getDate(message.getInputtime());
		if (date != null) {
			viewCache.mMessageTime.setText(DateUtils.transform(date, "yyyy-MM-dd HH:mm"));
		} else {
			viewCache.mMessageTime.setText("");
		}
		ImageView imageView = viewCache.getImageView(0);
		// Both image tags are cleared first, so a recycled row drops any ImageInfo left from an
		// earlier item; a tag is set again below only when this item's image is still pending.
		imageView.setTag(null);
		ImageView avatarImageView = viewCache.getImageView(1);
		avatarImageView.setTag(null);

		// 加载头像
		String userAvatar = message.getMsgReleatedAvatar();
		if (!StringUtils.isNullOrEmpty(userAvatar)) {// 异步加载头像
			String avatarLocalPath = RecommendNotes.getLocalPhotoPath(userAvatar);
			Drawable avatarImage = mAsyncImageLoader.getImageFromChache(avatarLocalPath);
			// When not scrolling, a cache miss starts an asynchronous load into the view and a hit
			// is shown at once.
			if (!mIsScrolling) {
				if (avatarImage == null) {
					mAsyncImageLoader.loadingImage(avatarImageView, avatarLocalPath, userAvatar);
				} else {
					avatarImageView.setTag(null);
					avatarImageView.setImageDrawable(avatarImage);
				}
			} else {
				// While scrolling, no load is started: a cached image is shown, and otherwise the
				// default icon is shown and the URL and local path are kept on the view's tag as
				// an ImageInfo.
				if (avatarImage != null) {// 缓存中有数据就显示
					avatarImageView.setTag(null);
					avatarImageView.setImageDrawable(avatarImage);
				} else {// 否则设置为正在加载图片
					avatarImageView.setImageResource(ThemeUtils.getDefaultUserIcon());
					CommonPullRefreshListView.ImageInfo imageInfo = new CommonPullRefreshListView.ImageInfo();
					imageInfo.setImageUrl(userAvatar);
					imageInfo.setLocalPath(avatarLocalPath);
					avatarImageView.setTag(imageInfo);
				}
			}
		} else {
			// With no avatar URL, the default icon replaces whatever the recycled row showed.
			avatarImageView.setImageResource(ThemeUtils.getDefaultUserIcon());
		}
		int type = message.getMessageType();
		RecommendNotes messageNotes = message.getRelatedNote();
		// Types 3 and 2 take identical paths: a thumbnail URL shows the image layout and hides the
		// excerpt, and with no URL the excerpt is shown instead. Both branches use the same cache
		// and scroll rules as the avatar.
		if (type == 3 && messageNotes != null) {
			String thumbUrl = messageNotes.getThumburl();
			if (!StringUtils.isNullOrEmpty(thumbUrl)) {
				viewCache.mRelativeLayout.setVisibility(View.VISIBLE);
				viewCache.mMessageNoteContent.setVisibility(View.GONE);
				String localpath = RecommendNotes.getLocalThumbPath(thumbUrl);
				Drawable cachedImage = mAsyncImageLoader.getImageFromChache(localpath);
				if (!mIsScrolling) {
					if (cachedImage == null) {
						mAsyncImageLoader.loadingImage(imageView, localpath, thumbUrl);
					} else {
						imageView.setTag(null);
						imageView.setImageDrawable(cachedImage);
					}
				} else {
					if (cachedImage != null) {// 缓存中有数据就显示
						imageView.setTag(null);
						imageView.setImageDrawable(cachedImage);
					} else {// 否则设置为正在加载图片
						imageView.setImageResource(ThemeUtils.getDefaultRecommendIcon());
						CommonPullRefreshListView.ImageInfo imageInfo = new CommonPullRefreshListView.ImageInfo();
						imageInfo.setImageUrl(thumbUrl);
						imageInfo.setLocalPath(localpath);
						imageView.setTag(imageInfo);
					}
				}
			}else{
				viewCache.mRelativeLayout.setVisibility(View.GONE);
				viewCache.mMessageNoteContent.setVisibility(View.VISIBLE);
				viewCache.mMessageNoteContent.setText(messageNotes.getTopContent(50));
			}
		} else if (type == 2 && messageNotes != null) {
			String thumbUrl = messageNotes.getThumburl();
			if (!StringUtils.isNullOrEmpty(thumbUrl)) {
				viewCache.mRelativeLayout.setVisibility(View.VISIBLE);
				viewCache.mMessageNoteContent.setVisibility(View.GONE);
				String localpath = RecommendNotes.getLocalThumbPath(thumbUrl);
				Drawable cachedImage = mAsyncImageLoader.getImageFromChache(localpath);
				if (!mIsScrolling) {
					if (cachedImage == null) {
						mAsyncImageLoader.loadingImage(imageView, localpath, thumbUrl);
					} else {
						imageView.setTag(null);
						imageView.setImageDrawable(cachedImage);
					}
				} else {

					if (cachedImage != null) {// 缓存中有数据就显示
						imageView.setTag(null);
						imageView.setImageDrawable(cachedImage);
					} else {// 否则设置为正在加载图片
						imageView.setImageResource(ThemeUtils.getDefaultRecommendIcon());
						CommonPullRefreshListView.ImageInfo imageInfo = new CommonPullRefreshListView.ImageInfo();
						imageInfo.setImageUrl(thumbUrl);
						imageInfo.setLocalPath(localpath);
						imageView.setTag(imageInfo);
					}
				}
			}else{
				viewCache.mRelativeLayout.setVisibility(View.GONE);
				viewCache.mMessageNoteContent.setVisibility(View.VISIBLE);
				viewCache.mMessageNoteContent.setText(messageNotes.getTopContent(50));
			}
		}else {// 无关联
			viewCache.mRelativeLayout.setVisibility(View.GONE);
			viewCache.mMessageNoteContent.setVisibility(View.GONE);
		}
		return convertView;
	}

	/**
	 * Adds the row's text views and layout to the image views looked up by the base class from the
	 * ids passed in.
	 */
	private class ViewHolder extends CommonPullRefreshListView.ImageViewLoadingCache {
		private TextView mMessageContent;
		private TextView mMessageTime;
		private RelativeLayout mRelativeLayout;
		private TextView mMessageNoteContent;

		public ViewHolder(View baseView, int[] imageIds, String id) {
			super(baseView, imageIds, id);
			mRelativeLayout = (RelativeLayout) baseView.findViewById(R.id.message_right_image_layout);
			mMessageContent = (TextView) baseView.findViewById(R.id.message_content);
			mMessageNoteContent = (TextView) baseView.findViewById(R.id.message_note_content);
			mMessageTime = (TextView) baseView.findViewById(R.id.message_time);
		}
	}

	@Override
	public void OnScrolling(boolean isScrolling) {
		mIsScrolling = isScrolling;
	}

	/**
	 * Replaces the list reference (null is allowed and shows nothing) and triggers a full redraw.
	 */
	public void refresh(List<MessageModel> messages) {
		mItems = messages;
		notifyDataSetChanged();
	}

	public void setScrollState(boolean isScrolling) {
		mIsScrolling = isScrolling;
	}
}
