/*
 * Builds one page of a note detail view without comments. For a non-null note this is a layout
 * with title, content, time, avatar, optional photo, and mood and weather icons; for a null note
 * it is a waiting view. The constructor takes the image loader and photo-size map from the detail
 * activity, then fills the page in initView. Image loads are given the passed-in flipper view
 * rather than this item, and setOnBounceScrollListener reaches the scroll view inside the note
 * layout.
 */
package com.cyvatix.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyvatix.R;
import com.cyvatix.RecommendNotesDetailActivity;
import com.cyvatix.models.db.RecommendNotes;
import com.cyvatix.models.others.DetailPhotoModle;
import com.cyvatix.models.others.Setting;
import com.cyvatix.utils.DateUtils;
import com.cyvatix.utils.LoadImage;
import com.cyvatix.utils.RecommendLoadImage;
import com.cyvatix.utils.StringUtils;

import java.util.Date;
import java.util.Map;

public class RecommendNoteDetailItem extends LinearLayout {
    /**
     * Host contract for an image loader and for photo sizes keyed by prefixed path; here the
     * loader type is RecommendLoadImage rather than LoadImage.
     */
    public interface OnLoadImageWidget{
        public Map<String, DetailPhotoModle> getModelsMap(); 
        public RecommendLoadImage getLoadTool();
    }
    
    private Context mContext;
    private View mView;
    private RecommendNotes recommendNote;
    /**
     * Scroll view inside the note layout; it stays null on the wait screen.
     */
    private BounceScrollView mBounceScrollView;
    private Map<String, DetailPhotoModle> mPhotoModles;
    private RecommendLoadImage loadImage;
    /**
     * Root handed to the image loader for every image this item requests.
     */
    private View mViewFlipper;
    private static final int TYPE_NO_PHOTO=1;
    private static final int TYPE_PHOTO=2;
    private static final int TYPE_WAIT_SCREEN = 3;
    
    
    /**
     * TYPE_WAIT_SCREEN, TYPE_PHOTO or TYPE_NO_PHOTO, set in initView; the photo type also selects
     * the detail icon tables.
     */
    private int mType;
    
    public RecommendNoteDetailItem(Context context,
            RecommendNotes recommendNotes, View viewFlipper) {

        this(context);
        recommendNote = recommendNotes;
        mContext = context;
        mViewFlipper = viewFlipper;
        // The context must be the detail activity for these casts to work, and the note and loader
        // must be set before initView runs.
        loadImage = ((RecommendNotesDetailActivity)mContext).getLoadTool();
        mPhotoModles = ((RecommendNotesDetailActivity)mContext).getModelsMap();
        initView();
    }
    
    public RecommendNoteDetailItem(Context context) {
        super(context);
    }
    
    public RecommendNoteDetailItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    private void initView() {

        LayoutInflater inflater = LayoutInflater.from(mContext);
        
        // For a null note mView and mBounceScrollView stay null, and only the wait view is
        // added to this layout.
        if (recommendNote == null) {
                        
            //fixed one item for wait screen
            inflater.inflate(R.layout.recommend_notes_waitview, this);
            mType = TYPE_WAIT_SCREEN;
            
        } else {
            View v;
            // A null or empty photo URL picks the layout without a photo; only the photo layout
            // gets the sized photo view below.
            if(StringUtils.isNullOrEmpty(recommendNote.getPhotourl())){
                v = inflater.inflate(R.layout.recommend_notes_item_without_photo, null);
                mType = TYPE_NO_PHOTO;
            }else{
                v = inflater.inflate(R.layout.recommend_notes_detail_item, null);            
                mType = TYPE_PHOTO;
            }
            // Fills the parent in both directions so the page takes up the whole item.
            v.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
            mView = v;
            mBounceScrollView = (BounceScrollView)v.findViewById(R.id.bounce_scroll_view);
            TextView titleTextView = (TextView)mView.findViewById(R.id.recommend_note_title);
            ImageView avatarImageView = (ImageView)mView.findViewById(R.id.recommend_note_avatar);
            ImageView weatherImageView = (ImageView)mView.findViewById(R.id.recommend_note_weather);
            ImageView moodImageView = (ImageView)mView.findViewById(R.id.recommend_note_mood);
            TextView timeTextView = (TextView)mView.findViewById(R.id.recommend_note_time);
            TextView contentTextView = (TextView)mView.findViewById(R.id.recommend_notes_content);
            ImageView photoImageView = (ImageView)mView.findViewById(R.id.recommend_note_item_photo);
            titleTextView.setText(recommendNote.getTitle());
            contentTextView.setText(recommendNote.getContent());
            

            Date date = RecommendNotes.getDate(recommendNote.getCreatetime());
            if (date != null) {
                // An unparsable creation time blanks the field; otherwise only the hour and minute
                // show.
                timeTextView.setText(DateUtils.transform(date, "HH:mm"));
            } else {
                timeTextView.setText("");
            }
            
            String avatar = recommendNote.getAvatar();
            if (!StringUtils.isNullOrEmpty(avatar)) {
                // The prefix keeps avatar keys apart from photo keys built the same way below.
                String avatarString = "AVATAR@:@"+avatar;
                avatarImageView.setTag(avatarString);
                loadImage.loadImageByUrl(avatarString, mViewFlipper);
            }
            
            //set the photo
            if (mType == TYPE_PHOTO) {
                photoImageView.setVisibility(VISIBLE);
                String pathString = "PHOTO@:@"+recommendNote.getPhotourl();
                photoImageView.setTag(pathString);
                // With a stored size, the photo view is sized before loading; without one, it
                // keeps its layout size.
                DetailPhotoModle photoModle = mPhotoModles.get(pathString);
                if (photoModle != null) {
                    LoadImage.setImageViewLayoutParams(photoImageView, 
                            photoModle.getWidth(), photoModle.getHeight());
                }
                loadImage.loadImageByUrl(pathString, mViewFlipper);
            }
            
            //set the weather and mood
            int weatherId = recommendNote.getWeather();
            int emotionId = recommendNote.getEmotion();
            
            if (mType == TYPE_PHOTO) {
                // Ids at or beyond a table's length use entry 4 for mood and entry 0 for weather.
                if (emotionId < Setting.emotionImgIdsDetail.length) {
                    moodImageView.setVisibility(VISIBLE);
                    moodImageView.setImageResource(Setting.emotionImgIdsDetail[emotionId]);
                } else {
                    //if not ,use the default image
                    moodImageView.setVisibility(VISIBLE);
                    moodImageView.setImageResource(Setting.emotionImgIdsDetail[4]);
                }
                if (weatherId < Setting.weatherImgIdsDetail.length) {
                    weatherImageView.setVisibility(VISIBLE);
                    weatherImageView.setImageResource(Setting.weatherImgIdsDetail[weatherId]);
                } else {
                    //if not ,use the default image
                    weatherImageView.setVisibility(VISIBLE);
                    weatherImageView.setImageResource(Setting.weatherImgIdsDetail[0]);
                }
            } else {
                if (emotionId < Setting.emotionImgIds.length) {
                    moodImageView.setVisibility(VISIBLE);
                    moodImageView.setImageResource(Setting.emotionImgIds[emotionId]);
                } else {
                    //if not ,use the default image
                    moodImageView.setVisibility(VISIBLE);
                    moodImageView.setImageResource(Setting.emotionImgIds[4]);
                }
                if (weatherId < Setting.weatherImgIds.length) {
                    weatherImageView.setVisibility(VISIBLE);
                    weatherImageView.setImageResource(Setting.weatherImgIds[weatherId]);
                } else {
                    //if not ,use the default image
                    weatherImageView.setVisibility(VISIBLE);
                    weatherImageView.setImageResource(Setting.weatherImgIds[0]);
                }
            }
            
            // Items with a note get the note page as their child view.
            addView(mView);
        }
    }

    /**
     * Needs a non-null note: on the wait screen mBounceScrollView is null, so this call throws.
     */
    public void setOnBounceScrollListener(BounceScrollView.OnBounceScrollChangedListener
            bounceScrollViewChangedListener) {
        mBounceScrollView.setOnBounceScrollListener(bounceScrollViewChangedListener);
    }
    
}
