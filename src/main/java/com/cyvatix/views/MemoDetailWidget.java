/*
 * Builds the detail page for one memo as a LinearLayout holding a single inflated layout. The
 * constructor takes the image loader and a cache of photo sizes from the hosting context, which
 * must be a DaysMemoActivity. initView then picks a layout with or without a photo and fills in
 * time, text, photo, location, emotion and weather. A bounce listener set on the widget is
 * forwarded to the bounce scroll view inside the layout. The two hide methods blank the pull
 * containers but keep the space they take.
 */
package com.cyvatix.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyvatix.DaysMemoActivity;
import com.cyvatix.R;
import com.cyvatix.models.db.Memo;
import com.cyvatix.models.db.Memo_extra;
import com.cyvatix.models.db.Memo_weibo;
import com.cyvatix.models.others.DetailPhotoModle;
import com.cyvatix.models.others.Setting;
import com.cyvatix.utils.DateUtils;
import com.cyvatix.utils.LoadImage;
import com.cyvatix.utils.StringUtils;

import java.util.Map;

//显示单条回忆详情的视图
public class MemoDetailWidget extends LinearLayout{
	public static final String LOG_TAG = "MemoDetailWidget";
	
	//回忆中一种类型，一个回忆及其所有评论包含照片，另一种包含为照片显示，需要动态设置
	private final static int TYPE_PHOTO = 2;
	/**
	 * mType records which layout was inflated; the empty-text handling and the choice of icon
	 * arrays both branch on it.
	 */
	private final static int TYPE_NO_PHOTO = 1;
	private int mType;
	
	//表示前一回忆的id
	public static int mPreMemoId = -1;
	
	private Context mContext;
	private Memo memo;
	private Memo_extra memo_extra;
	private Memo_weibo memo_weibo;
	private View mView;
	/**
	 * Passed to the image loader along with each photo key.
	 */
	private BounceViewFlipper mViewFlipper;
	private BounceScrollView mBounceScrollView;
	
	//包含加载照片
    private LoadImage loadImage;
    //图片尺寸缓存
    private Map<String, DetailPhotoModle> mPhotoModles;
	
	public MemoDetailWidget(Memo memo, Memo_extra memo_extra, Memo_weibo memo_weibo, Context context, BounceViewFlipper viewflipper) {
		super(context);
		
		this.memo = memo;
		this.memo_extra = memo_extra;
		this.memo_weibo = memo_weibo;
		
		mContext = context;
		mViewFlipper = viewflipper;
		
		// Both casts require the context to be a DaysMemoActivity.
		loadImage = ((DaysMemoActivity) mContext).getLoadTool();
		mPhotoModles = ((DaysMemoActivity) mContext).getModelsMap();
		
		initView();
		// In both branches mPreMemoId ends equal to this memo's id. Being static, it is shared by
		// every instance, so the last widget built with extras sets it.
		if (memo_extra != null)
			if (memo_extra.getMemoId().intValue() == mPreMemoId)
				return;
			else 
				mPreMemoId = memo_extra.getMemoId().intValue();
	}
	
	//设置日记各个信息
	private void initView() {
		LayoutInflater inflater = LayoutInflater.from(mContext);
		View contact = null;
		
		// The photo layout is used only when the memo has a photo and that photo exists; otherwise
		// the text-only layout is used, even if a photo is recorded.
		if (memo.hasPhoto() && memo.isPhotoExisted()) {
			contact = inflater.inflate(R.layout.memo_detail_item_with_photo, null);
			mType = TYPE_PHOTO;
		} else {
			contact = inflater.inflate(R.layout.memo_detail_item_without_photo, null);
			mType = TYPE_NO_PHOTO;
		}
		
		// The layout is inflated with a null root, so its own layout params are not applied;
		// fill-parent is set here instead.
		contact.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		mView = contact;
		
		// Kept for setOnBounceScrollListener, so both layouts need a view with this id for that
		// call to work.
		mBounceScrollView = (BounceScrollView) contact.findViewById(R.id.bounce_scroll_view);
		
		ImageView photo = (ImageView) contact.findViewById(R.id.memo_item_photo);
		PredicateLayout at = (PredicateLayout) contact.findViewById(R.id.memo_item_at);
		TextView loc = (TextView) contact.findViewById(R.id.memo_item_loc);
		ImageView emotion = (ImageView) contact.findViewById(R.id.memo_item_emotion);
		ImageView weather = (ImageView) contact.findViewById(R.id.memo_item_weather);
		TextView time = (TextView) contact.findViewById(R.id.memo_item_time);
		TextView content = (TextView) contact.findViewById(R.id.memo_item_content);
		
		time.setText(DateUtils.transform(memo.getTime(), "HH:mm"));
		if (StringUtils.isNullOrEmpty(memo.getContent())) {
			// With no text, the photo layout hides the text view and its bottom divider. The
			// text-only layout keeps the empty text view and hides only its divider.
			if (mType == TYPE_PHOTO)
			{
				content.setVisibility(View.GONE);
				View divider = contact.findViewById(R.id.memo_item_divider_bottom);
				divider.setVisibility(View.GONE);
			}
			else
			{
				View divider = contact.findViewById(R.id.memo_item_divider);
				divider.setVisibility(View.GONE);
			}
		}
		else {
			content.setText(memo.getContent());
		}
		
		//设定图片
		if (memo.hasPhoto() && memo.isPhotoExisted()) {
			photo.setVisibility(View.VISIBLE);
			//加载图片
	        String newPath = memo.getId() + ":" + memo.getPhoto();
	        photo.setTag(newPath);
	        DetailPhotoModle model = mPhotoModles.get(newPath);
	        // A cached size is applied before loading, so the view is sized before the image
	        // arrives.
	        if (model != null) {
	        	LoadImage.setImageViewLayoutParams(photo, model.getWidth(), model.getHeight());
	        }
	            
	        loadImage.loadImageByUrl(newPath, mViewFlipper);
		}
		else {
			photo.setVisibility(View.GONE);
		}
		
		//设定地点
		if (memo.hasLoc()) {
			loc.setVisibility(View.VISIBLE);
			// Only the first location entry is shown.
			loc.setText((CharSequence) memo.getLocList().get(0));
		}
		else {
			loc.setVisibility(View.GONE);
		}
		

			// The photo layout uses the Detail icon arrays and the text-only layout uses the plain
			// ones. memo_extra is read here in both branches, so it must be non-null. An id that
			// is null or not below the array length falls back to index 4 for emotion and 0 for
			// weather; for example, a temper id of 9 with 5 icons shows index 4.
			if (mType == TYPE_PHOTO)
			{
				if (memo_extra.getTemperId() != null && memo_extra.getTemperId().intValue() < Setting.emotionImgIdsDetail.length)
				{
					int emotionId = memo_extra.getTemperId();
					emotion.setVisibility(View.VISIBLE);
					emotion.setImageResource(Setting.emotionImgIdsDetail[emotionId]);
				}
				else
				{
					emotion.setVisibility(View.VISIBLE);
					emotion.setImageResource(Setting.emotionImgIdsDetail[4]);
				}
				if (memo_extra.getWeatherId() != null && memo_extra.getWeatherId() < Setting.weatherImgIdsDetail.length)
				{
					int emotionId = memo_extra.getWeatherId();
					weather.setVisibility(View.VISIBLE);
					weather.setImageResource(Setting.weatherImgIdsDetail[emotionId]);
				}
				else
				{
					weather.setVisibility(View.VISIBLE);
					weather.setImageResource(Setting.weatherImgIdsDetail[0]);
				}
			}
			else
			{
				if (memo_extra.getTemperId() != null && memo_extra.getTemperId().intValue() < Setting.emotionImgIds.length)
				{
					int emotionId = memo_extra.getTemperId();
					emotion.setVisibility(View.VISIBLE);
					emotion.setImageResource(Setting.emotionImgIds[emotionId]);
				}
				else
				{
					emotion.setVisibility(View.VISIBLE);
					emotion.setImageResource(Setting.emotionImgIds[4]);
				}
				if (memo_extra.getWeatherId() != null && memo_extra.getWeatherId() < Setting.weatherImgIds.length)
				{
					int emotionId = memo_extra.getWeatherId();
					weather.setVisibility(View.VISIBLE);
					weather.setImageResource(Setting.weatherImgIds[emotionId]);
				}
				else
				{
					weather.setVisibility(View.VISIBLE);
					weather.setImageResource(Setting.weatherImgIds[0]);
				}
			}
		
		
		// Added last, once every child view has been filled.
		addView(mView);
	}
	
    public void setOnBounceScrollListener(BounceScrollView.OnBounceScrollChangedListener bounceScrollChangedListener) {
    	mBounceScrollView.setOnBounceScrollListener(bounceScrollChangedListener);
    }
    
    /**
     * INVISIBLE, unlike GONE, keeps the container's space in the layout, so the content does not
     * shift.
     */
    public void hideHeadWithSpace() {
    	findViewById(R.id.pull_down_container).setVisibility(View.INVISIBLE);
    }

    public void hideFootWithSpace() {
    	findViewById(R.id.pull_up_container).setVisibility(View.INVISIBLE);
    }
	
	
	/**
	 * Its two methods match the getters the constructor reads from the activity: the image loader
	 * and the photo size map.
	 */
	public interface OnLoadImageWidget {
		public abstract LoadImage getLoadTool();
		public abstract Map<String, DetailPhotoModle> getModelsMap();
	}
	
}
