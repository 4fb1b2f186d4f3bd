/*
 * Binds a Vector of Weibo_comment objects to rows that show the time, text and avatar of each
 * comment. The time string is read as seconds since the epoch and formatted to minute precision.
 * An avatar URL is handed to an ImageLoader owned by this adapter together with the parent view
 * group. The avatar view's tag and the load request share a key built from the comment id,
 * SEPERATOR and the URL. The list can be replaced, appended to or cleared, but none of these
 * methods calls notifyDataSetChanged, so the caller must do that. destoryLoader should be called
 * once the adapter is no longer used.
 */
package com.cyvatix.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyvatix.R;
import com.cyvatix.models.db.Weibo_comment;
import com.cyvatix.modules.share.ImageLoader;
import com.cyvatix.utils.DateUtils;
import com.cyvatix.utils.StringUtils;
import com.cyvatix.utils.ThemeUtils;

import java.util.Calendar;
import java.util.Vector;

public class RecommendNotesCommentAdapter extends BaseAdapter {
    /**
     * Joins the comment id and the avatar URL into one key, for example 42 and an avatar URL
     * become "42@:@" followed by the URL.
     */
    public static final String SEPERATOR = "@:@";
    private Context mContext;
    private Vector<Weibo_comment> weibo_comments;         //weibo评论集合

    /**
     * Created in the constructor and owned by this adapter until destoryLoader is called.
     */
    private ImageLoader imageLoader=null;

    public RecommendNotesCommentAdapter(Context cxt, Vector<Weibo_comment> weibo_comments) {
        mContext = cxt;
        this.weibo_comments = weibo_comments;
        imageLoader=new ImageLoader();
    }

    @Override
    public int getCount() {
        return weibo_comments.size();
    }

    @Override
    public Object getItem(int i) {
        return weibo_comments.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Every item reports id 0.
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        View v = view;
        if (v == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = inflater.inflate(R.layout.recommend_notes_comment, null);
            holder = new ViewHolder();
            holder.commentLayout = (LinearLayout) v.findViewById(R.id.comments_content_view);
            holder.commentAvatar = (ImageView) v.findViewById(R.id.comment_avatar);
            holder.commentTime = (TextView) v.findViewById(R.id.comment_time);
            holder.commentContent = (TextView) v.findViewById(R.id.comment_content);
            v.setTag(holder);
        } else {
            // On this branch v and view are the same object, so the tag read is the holder stored
            // when the row was inflated.
            holder = (ViewHolder) view.getTag();
        }
        Weibo_comment comment = (Weibo_comment) getItem(i);
        Calendar c = Calendar.getInstance();
        // The stored value is in seconds and is multiplied by 1000 for milliseconds; for example
        // "1400000000" becomes 1400000000000. A null or non-numeric value makes parseLong throw
        // NumberFormatException.
        c.setTimeInMillis(Long.parseLong(comment.getCommentstime()) * 1000);
        String time = DateUtils.transform(c.getTime(), "yyyy-MM-dd HH:mm");
        holder.commentTime.setText(time);
        holder.commentContent.setText(comment.getCommentscontent());
        // With no avatar, the tag is cleared and the default icon is set, so a recycled row keeps
        // neither the old key nor the old picture.
        if (StringUtils.isNullOrEmpty(comment.getCommentsavatar())) {
            holder.commentAvatar.setTag(null);
            holder.commentAvatar.setImageResource(ThemeUtils.getDefaultUserIcon());
        } else {
            String photoUrlPathString = String.valueOf(comment.getCommentsid()) + SEPERATOR + comment.getCommentsavatar();
            // The tag is set to the same key that is passed to the loader.
            holder.commentAvatar.setTag(photoUrlPathString);
            //加载图片之前先设为null
            holder.commentAvatar.setImageBitmap(null);
            imageLoader.loadImageByUrl(photoUrlPathString, viewGroup);
        }
        return v;
    }

    static class ViewHolder {
        public LinearLayout commentLayout;
        public ImageView commentAvatar;
        public TextView commentTime;
        public TextView commentContent;
    }

    public Vector<Weibo_comment> getWeiboComments() {
        return weibo_comments;
    }

    /**
     * Only replaces the reference; the caller must call notifyDataSetChanged for the list view to
     * redraw.
     */
    public void setWeiboComments(Vector<Weibo_comment> weibo_comments) {
        this.weibo_comments = weibo_comments;
    }

    public void addAllComments(Vector<Weibo_comment> weibo_comments) {
        // When the current list is null, the call does nothing and the incoming comments are
        // dropped.
        if (this.weibo_comments != null) {
            this.weibo_comments.addAll(weibo_comments);
        }
    }

    public void addComment(Weibo_comment weibo_comment) {
        // A null comment is skipped.
        if (weibo_comment != null) {
            this.weibo_comments.add(weibo_comment);
        }
    }

    public void clearAllComments() {
        if (weibo_comments != null) {
            weibo_comments.clear();
        }
    }

    public void destoryLoader() {
        // Safe to call more than once only as far as ImageLoader.destory allows; the field is not
        // cleared afterwards.
        if (imageLoader != null) {
            imageLoader.destory();
        }
    }
}
