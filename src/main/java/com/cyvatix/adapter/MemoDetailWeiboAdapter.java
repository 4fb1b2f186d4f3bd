/*
 * Fills a comment list under a memo detail view. Position 0 is a title row showing the comment
 * count and a toggle button, and each later position shows the comment at index position minus
 * one. Normal mode caps the list at 3 comments, while full-screen mode, like an unset mode, shows
 * all of them. Avatars are fetched by an ImageLoader under a tag string built from the comment id
 * and avatar URL; destoryLoader releases that loader. The comments Vector is the caller's own and
 * is changed in place by the add and clear methods.
 */
package com.cyvatix.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyvatix.R;
import com.cyvatix.models.db.Weibo_comment;
import com.cyvatix.models.share.CommentBasicModel;
import com.cyvatix.modules.share.ImageLoader;
import com.cyvatix.utils.DateUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

/**
 * States:
 * <ul>
 * <li>normal: we only show 3 comments</li>
 * <li>full screen: we show as many records as we have</li>
 * </ul>
 */
public class MemoDetailWeiboAdapter extends BaseAdapter {

    /**
     * Number of comment rows shown in normal mode, and the count at which the title's toggle
     * button appears.
     */
    private static final int NORMAL_COUNT = 3;

    public static final int MODE_NORMAL = 1;

    public static final int MODE_FULL_SCREEN = 2;

    /**
     * Starts at 0, which matches neither mode, so getCount shows all comments until setModeType is
     * called.
     */
    private int modeType;

    /**
     * When false, the title row hides its container and shows no count or button.
     */
    private boolean hasWeibo;

    /**
     * When false, getView discards convertView, so every comment row is inflated anew.
     */
    private boolean isNeedUsingCache = true;

    public static final String SEPERATOR = "@:@";

    private Vector<Weibo_comment> weibo_comments;

    private Context mContext;
    private ImageLoader imageLoader;

    /**
     * Total shown in the title; set by the caller and raised by getCommentNum to at least the
     * number of comments held.
     */
    private int commentNum = 0;

    public static int VIEW_TYPE_TITLE = 0;
    public static int VIEW_TYPE_ITEM = 1;

    private static int VIEW_TYPE_COUNT = 2;

    public MemoDetailWeiboAdapter(Context context, Vector<Weibo_comment> comments) {
        mContext = context;
        weibo_comments = comments;
        imageLoader = new ImageLoader();
    }

    public void setModeType(int type) {
        modeType = type;
    }

    public void setCommentNum(int num) {
        commentNum = num;
    }

    public boolean isHasWeibo() {
        return hasWeibo;
    }

    public void setHasWeibo(boolean hasWeibo) {
        this.hasWeibo = hasWeibo;
    }

    public int getCommentNum() {
        // Falls back to the number of comments held whenever that is larger, in any mode, so 5
        // comments with no count set report 5.
        if (commentNum < weibo_comments.size()) {
            commentNum = weibo_comments.size();
        }
        return commentNum;
    }

    public int getModeType() {
        return modeType;
    }

    @Override
    public int getCount() {
        if (modeType == MODE_NORMAL) {
            // One extra row for the title. In normal mode, 5 comments give min(4, 6) = 4 rows (the
            // title plus 3 comments), and 2 comments give 3 rows.
            return Math.min(NORMAL_COUNT + 1, weibo_comments.size() + 1);
        } else if (modeType == MODE_FULL_SCREEN) {
            return weibo_comments.size() + 1;
        } else {
            return weibo_comments.size() + 1;
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Only position 0 is the title row; every other position is a comment row.
        if (position == 0) {
            return VIEW_TYPE_TITLE;
        }
        return VIEW_TYPE_ITEM;
    }

    @Override
    public int getViewTypeCount() {
        return VIEW_TYPE_COUNT;
    }

    @Override
    public Object getItem(int position) {
        // Shifts by one for the title row, so position 1 is the first comment.
        return weibo_comments.elementAt(position - 1);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    /**
     * Used only for comment rows; title rows are never built through this holder.
     */
    static class ViewHolder {
        public LinearLayout commentLayout;
        public ImageView commentPhoto;
        public TextView commentUser;
        public TextView commentTime;
        public TextView commentType;
        public TextView commentContent;
        public LinearLayout commentAddLayout;

    }

    public void toggleListView(boolean isNeedHide) {

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = null;
        // The title row is inflated fresh on every call; convertView is not used for it.
        if (getItemViewType(position) == VIEW_TYPE_TITLE) {
            // title
            if (v == null) {
                LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.memo_detail_item_title, null);
                // The container is hidden but the row is still returned, so comment positions keep
                // their offset of one.
                if (!hasWeibo) {
                    v.findViewById(R.id.memo_detail_item_title_container).setVisibility(View.GONE);
                    return v;
                }
                TextView textView = (TextView) v.findViewById(R.id.memo_detail_item_title_count);
                TextView textViewButton = (TextView) v.findViewById(R.id.memo_detail_item_title_button);

                // Wraps the count in a font tag with a fixed colour, inserts it into the formatted
                // string and renders it through Html.fromHtml.
                String numHtmlString = "<font color=\"#0089ce\">" + String.valueOf(getCommentNum()) + "</font>";
                String html = mContext.getString(R.string.weibo_comment_count, numHtmlString);

                textView.setText(Html.fromHtml(html));

                Drawable draw = null;
                // An up arrow is shown in normal mode and a down arrow in any other mode.
                if (modeType == MODE_NORMAL) {
                    draw = mContext.getResources().getDrawable(R.drawable.up_arrow);
                } else {
                    draw = mContext.getResources().getDrawable(R.drawable.down_arrow);
                }
                // setCompoundDrawables draws nothing unless the drawable's bounds are set, so they
                // are set to its minimum size here.
                draw.setBounds(0, 0, draw.getMinimumWidth(), draw.getMinimumHeight());
                textViewButton.setCompoundDrawables(null, null, draw, null);

                // Reads the field that getCommentNum has just raised. For example, with 2 comments
                // held and no count set, the count becomes 2 and the button stays hidden.
                if (commentNum >= NORMAL_COUNT) {
                    textViewButton.setVisibility(View.VISIBLE);
                } else {
                    textViewButton.setVisibility(View.GONE);
                }

                return v;
            }
        }
        if (!isNeedUsingCache) {
            convertView = null;
        }
        v = convertView;
        ViewHolder holder;
        if (v == null) {
            LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.weibo_comments_item, null);

            holder = new ViewHolder();
            holder.commentLayout = (LinearLayout) v.findViewById(R.id.comments_content_view);
            holder.commentPhoto = (ImageView) v.findViewById(R.id.comment_user_ava_url);
            holder.commentUser = (TextView) v.findViewById(R.id.comment_user_name);
            holder.commentTime = (TextView) v.findViewById(R.id.comment_time);
            holder.commentContent = (TextView) v.findViewById(R.id.comment_content);
            holder.commentAddLayout = (LinearLayout) v.findViewById(R.id.comment_add_comment);
            holder.commentType = (TextView) v.findViewById(R.id.comment_from_plateform);
            v.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Weibo_comment comment = (Weibo_comment) getItem(position);
        holder.commentUser.setText(comment.getCommentsuser());
        // For one type the stored time is shown as is. For the other, the time is parsed as
        // seconds since the epoch, multiplied by 1000 to get milliseconds and formatted as
        // "yyyy-MM-dd HH:mm". Any other type sets neither the time nor the source text.
        if (comment.getCommentstype().equals("sina")) {
            holder.commentTime.setText(comment.getCommentstime());
            holder.commentType.setText(mContext.getString(R.string.weibo_comment_from_sina));
        } else if (comment.getCommentstype().equals("tenc")) {
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(Long.parseLong(comment.getCommentstime()) * 1000);
            Date date = c.getTime();
            String time = DateUtils.transform(date, "yyyy-MM-dd HH:mm");

            holder.commentTime.setText(time);
            holder.commentType.setText(mContext.getString(R.string.weibo_comment_from_tenc));
        }
        // The add-comment layout carries the comment's type, weibo id and comment id as its tag,
        // so a handler on that layout can read them.
        CommentBasicModel basicModel = new CommentBasicModel(comment.getCommentstype(), comment.getWeiboid(), comment.getCommentsid());
        holder.commentAddLayout.setTag(basicModel);
        holder.commentContent.setText(comment.getCommentscontent());

        String photoUrlPathString = String.valueOf(comment.getCommentsid()) + SEPERATOR + comment.getCommentsavatar();

        holder.commentPhoto.setTag(photoUrlPathString);
        // Clears the bitmap so a recycled row does not show the previous avatar while loading. The
        // same tag string is then given to the loader together with the list view.
        holder.commentPhoto.setImageBitmap(null);

        imageLoader.loadImageByUrl(photoUrlPathString, parent);

        return v;
    }

    public boolean isNeedUsingCache() {
        return isNeedUsingCache;
    }

    public void setNeedUsingCache(boolean isNeedUsingCache) {
        this.isNeedUsingCache = isNeedUsingCache;
    }

    public Vector<Weibo_comment> getWeiboComments() {
        return weibo_comments;
    }

    public void setWeiboComments(Vector<Weibo_comment> weibo_comments) {
        this.weibo_comments = weibo_comments;
    }

    /**
     * Does nothing when no Vector is held; otherwise appends in place to the Vector that the
     * caller also holds.
     */
    public void addAllComments(Vector<Weibo_comment> comments) {
        if (weibo_comments != null) {
            weibo_comments.addAll(comments);
        }
    }

    public void addComment(Weibo_comment weibo_comment) {
        // A null comment is ignored.
        if (weibo_comment != null) {
            weibo_comments.add(weibo_comment);
        }
    }

    public void clearAllComments() {
        if (weibo_comments != null) {
            weibo_comments.clear();
        }
    }

    /**
     * Releases the image loader; call this once the list is no longer shown.
     */
    public void destoryLoader() {
        if (imageLoader != null) {
            imageLoader.destory();
        }
    }

}
