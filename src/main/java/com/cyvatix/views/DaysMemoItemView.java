/*
 * Builds one tappable memo row by inflating a row layout into this LinearLayout. It fills the row
 * from a Memo and its Memo_extra: a thumbnail when a photo file exists, the memo text, and a title
 * that is hidden when empty. It also keeps the date, position and memo id for the click listener
 * to read back.
 */
package com.cyvatix.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyvatix.R;
import com.cyvatix.models.db.Memo;
import com.cyvatix.models.db.Memo_extra;
import com.cyvatix.utils.StringUtils;

import java.util.Date;

public class DaysMemoItemView extends LinearLayout {

    private View mView;
    private Context mContext;
    private Memo mMemo;
    private Date mDate;
    private int mPosition = 0;
    private ImageView mImageView;
    private TextView mContentTextView;
    private TextView titleTextView;

    /**
     * Used for XML inflation: the row layout is inflated, but it is not added as a child and no
     * memo is bound.
     */
    public DaysMemoItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;

        initView();
    }


    public DaysMemoItemView(Context context, View.OnClickListener listener, Memo memo,  Memo_extra memo_extra, Date date, int select)
    {
        super(context);
        this.mContext = context;
        // initView must run before initData, because initData writes into the views that initView
        // looks up.
        initView();
        mMemo = memo;
        initData(memo, memo_extra, date, select);
        this.setOnClickListener(listener);
        // The row is added only after it has been filled, with the click listener set on this
        // outer view.
        addView(mView);
        setBackgroundResource(R.drawable.bg_listview);
    }

    private void initView()
    {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        mView = inflater.inflate(R.layout.days_list_item_full_item, null);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        mView.setLayoutParams(layoutParams);

        mImageView = (ImageView)mView.findViewById(R.id.list_memo_photo);
        mContentTextView = (TextView)mView.findViewById(R.id.list_memo_text);
        titleTextView = (TextView) mView.findViewById(R.id.memo_item_title);
    }

    private void initData(Memo memo, Memo_extra memo_extra, Date date, int select)
    {
        mDate = date;
        mPosition = select;

        // A thumbnail is shown only when the memo has a photo and its file exists. A null bitmap
        // still leaves the image view visible but empty.
        if (memo.hasPhoto() && memo.isPhotoExisted())
        {
            Bitmap bitmap = memo.getPhotoThumbBitmap();
            if (bitmap != null)
            {
                mImageView.setImageBitmap(bitmap);
            }

            mImageView.setImageBitmap(bitmap);
            mImageView.setVisibility(View.VISIBLE);
            // Empty or null content leaves the text view with whatever the layout set.
            if (!StringUtils.isNullOrEmpty(memo.getContent()))
            {
                mContentTextView.setText(memo.getContent());
            }
        }
        else //no photo
        {
            mImageView.setVisibility(View.GONE);
            if (!StringUtils.isNullOrEmpty(memo.getContent()))
            {
                mContentTextView.setText(memo.getContent());
            }
        }

        String titleString = memo_extra.getWextratitle();
        // A null or empty title hides the title view so it takes no space.
        if (StringUtils.isNullOrEmpty(titleString))
        {
            titleTextView.setVisibility(GONE);
        }
        else
        {
            titleTextView.setText(titleString);
            titleTextView.setVisibility(VISIBLE);
        }
    }

    public Date getDate()
    {
        return mDate;
    }

    public int getPosition()
    {
        // Returns the select argument passed to the constructor, or 0 when the view was built from
        // XML.
        return mPosition;
    }

    public int getMemoItemId()
    {
        return mMemo.getId();
    }


}
