/*
 * Shows the details of a single memo and its extra data as a header view in an otherwise empty
 * ListView. getFragmentFromMemo stores the memo and its extra as serializable arguments, and
 * onCreateView reads them back. onActivityCreated builds the view only when a memo was supplied.
 * The host activity must implement OnLoadImageWidget, which supplies the image loader and a map of
 * known photo sizes. The header layout, its visible parts and the emotion and weather icon sets
 * depend on whether the memo has a photo file that exists.
 */
package com.cyvatix.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvatix.R;
import com.cyvatix.models.db.Memo;
import com.cyvatix.models.db.Memo_extra;
import com.cyvatix.models.others.DetailPhotoModle;
import com.cyvatix.models.others.Setting;
import com.cyvatix.utils.DateUtils;
import com.cyvatix.utils.LoadImage;
import com.cyvatix.utils.StringUtils;

import java.util.ArrayList;
import java.util.Map;

/**
 * 备忘录详情Fragment
 *
 */
public class MemoDetailFragment extends BaseFragment{


	public static final String LOG_TAG = "MemoDetailWidget";
	private static final String DETAIL_MEMO = "MemoDetailFragment.DETAIL_MEMO";
	private static final String DETAIL_MEMOEXTRA = "MemoDetailFragment.DETAIL_MEMOEXTRA";
	private static final int TYPE_NO_PHOTO = 0x001;
	private static final int TYPE_PHOTO = 0x002;
	/**
	 * Location text longer than this many characters is cut to this length and followed by "...".
	 */
	public static final int MAX_LOCATION_LENGTH = 10;
	private Memo mMemo;
	private Memo_extra mMemo_extra;
	private ListView mListView;
	private View mHeaderView;
	private LoadImage loadImage;
	private int mType;
	private Map<String, DetailPhotoModle> mPhotoModles;
	
	/**
	 * The host activity implements this to share its image loader and its map of photo size
	 * models, which is keyed by "id:photo".
	 */
	public static interface OnLoadImageWidget{
		
		public LoadImage getLoadTool();
		
		public Map<String, DetailPhotoModle> getModelsMap();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		rootView =inflater.inflate(R.layout.layout_fragment_memo_detail, container, false);
		
		Bundle bundle = getArguments();
		mMemo = (Memo) bundle.getSerializable(DETAIL_MEMO);
		mMemo_extra = (Memo_extra) bundle.getSerializable(DETAIL_MEMOEXTRA);
		
		return rootView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if(mMemo != null){
			initView();
		}
	}
	
	private void initView(){
		mListView = (ListView) findViewById(R.id.memo_detail_listview);
		
		// Throws ClassCastException if the host activity does not implement OnLoadImageWidget.
		OnLoadImageWidget loadTools = (OnLoadImageWidget) getActivity();
		loadImage = loadTools.getLoadTool();
		mPhotoModles =  loadTools.getModelsMap();
		
		// The header is added before the adapter is set, because older ListView versions accept
		// header views only at that point.
		initHeaderView();
		mListView.setAdapter(new ArrayAdapter<String>(mContext,
				R.id.memo_item_content, new ArrayList<String>()));
	}
	

     private void initHeaderView(){
		
		LayoutInflater inflater = LayoutInflater.from(mContext);
		
		View v;
		// The photo layout is chosen only when the memo records a photo and that file exists;
		// otherwise the no-photo layout is used.
		if(mMemo.hasPhoto() && mMemo.isPhotoExisted()){
			v = inflater.inflate(R.layout.memo_detail_item_header, null);
			mType = TYPE_PHOTO;
		}
		else{
			 v = inflater.inflate(R.layout.memo_detail_item_header_no_photo, null);
			 mType = TYPE_NO_PHOTO;
		}
		
		ImageView memoPhoto = (ImageView) v.findViewById(R.id.memo_item_photo);
		TextView memoLoc = (TextView) v.findViewById(R.id.memo_item_loc);
		ImageView memoEmotion = (ImageView) v.findViewById(R.id.memo_item_emotion);
		ImageView memoWeather = (ImageView) v.findViewById(R.id.memo_item_weather);
		TextView memoTime = (TextView) v.findViewById(R.id.memo_item_time);
		TextView memoContent = (TextView) v.findViewById(R.id.memo_item_content);
		LinearLayout titleLayout = (LinearLayout) v.findViewById(R.id.memo_item_title_container);
		TextView titleView = (TextView) v.findViewById(R.id.memo_item_title);
		
		// The title row is hidden when the extra has no title.
		String titleString = mMemo_extra.getWextratitle();
		if(StringUtils.isNullOrEmpty(titleString)){
			titleLayout.setVisibility(View.GONE);
		}else{
			titleView.setText(titleString);
			titleLayout.setVisibility(View.VISIBLE);
		}
		
		memoTime.setText(DateUtils.transform(mMemo.getTime(), "HH:mm"));
		if(StringUtils.isNullOrEmpty(mMemo.getContent())){
			// With empty content, the photo layout hides the content view and its bottom divider,
			// and the no-photo layout hides its own divider.
			if(mType == TYPE_PHOTO){
				memoContent.setVisibility(View.GONE);
				v.findViewById(R.id.memo_item_divider_bottom).setVisibility(View.GONE);
			}else {
				v.findViewById(R.id.memo_item_divider).setVisibility(View.GONE);
			}
			memoContent.setText("");
		}
		else
			memoContent.setText(mMemo.getContent());
		
		if (mType == TYPE_PHOTO) {
			memoPhoto.setVisibility(View.VISIBLE);
			// The same "id:photo" key is used as the view tag, as the lookup key for the cached
			// size and as the argument to the loader.
			String pathString = String.valueOf(mMemo.getId())+":"+mMemo.getPhoto();
			memoPhoto.setTag(pathString);
			DetailPhotoModle photoModle = mPhotoModles.get(pathString);
			// When a size model is cached, the view is sized before loading so the layout is laid
			// out at its final dimensions.
			if(photoModle != null)
			 LoadImage.setImageViewLayoutParams(memoPhoto, photoModle.getWidth(), photoModle.getHeight());
			loadImage.loadImageByUrl(pathString);
		
		}
		else
		   memoPhoto.setVisibility(View.GONE);
		
		if (mMemo.hasLoc()) {
			memoLoc.setVisibility(View.VISIBLE);
			String locString = mMemo.getLocList().get(0);
			// For example, a 14-character place name is shown as its first 10 characters followed
			// by "...".
			if(locString.length() > MAX_LOCATION_LENGTH)
				locString = locString.substring(0,MAX_LOCATION_LENGTH)+"...";
			memoLoc.setText(locString);
		}
		else memoLoc.setVisibility(View.GONE);
		
		// The header divider is shown when the memo has any @-mention or location.
		if(mMemo.hasAt() || mMemo.hasLoc())
			v.findViewById(R.id.memo_item_header_divider).setVisibility(View.VISIBLE);
		else v.findViewById(R.id.memo_item_header_divider).setVisibility(View.GONE);
		
		// The photo layout uses the detail icon arrays and the plain layout uses the standard
		// ones. An id is used only when it is non-null and below the array length; otherwise
		// emotion falls back to index 4 and weather to index 0.
		if (mType == TYPE_PHOTO) {
			if(mMemo_extra.getTemperId() != null &&
					mMemo_extra.getTemperId() < Setting.emotionImgIdsDetail.length){
				int emotionId = mMemo_extra.getTemperId();
				memoEmotion.setVisibility(View.VISIBLE);
				memoEmotion.setImageResource(Setting.emotionImgIdsDetail[emotionId]);
			}else{
				memoEmotion.setVisibility(View.VISIBLE);
			    memoEmotion.setImageResource(Setting.emotionImgIdsDetail[4]);
			   }
			
			if(mMemo_extra.getWeatherId() != null &&
					mMemo_extra.getWeatherId() < Setting.weatherImgIdsDetail.length){
				int emotionId = mMemo_extra.getWeatherId();
				memoWeather.setVisibility(View.VISIBLE);
				memoWeather.setImageResource(Setting.weatherImgIdsDetail[emotionId]);
			}else{
				memoWeather.setVisibility(View.VISIBLE);
			    memoWeather.setImageResource(Setting.weatherImgIdsDetail[0]);
			   }
		}else{
			if(mMemo_extra.getTemperId() != null &&
					mMemo_extra.getTemperId() < Setting.emotionImgIds.length){
				int emotionId = mMemo_extra.getTemperId();
				memoEmotion.setVisibility(View.VISIBLE);
				memoEmotion.setImageResource(Setting.emotionImgIds[emotionId]);
			}else{
				memoEmotion.setVisibility(View.VISIBLE);
			    memoEmotion.setImageResource(Setting.emotionImgIds[4]);
			   }
			
			if(mMemo_extra.getWeatherId() != null &&
					mMemo_extra.getWeatherId() < Setting.weatherImgIds.length){
				int emotionId = mMemo_extra.getWeatherId();
				memoWeather.setVisibility(View.VISIBLE);
				memoWeather.setImageResource(Setting.weatherImgIds[emotionId]);
			}else{
				memoWeather.setVisibility(View.VISIBLE);
			    memoWeather.setImageResource(Setting.weatherImgIds[0]);
			   }
		}
		mHeaderView = v;
		mListView.addHeaderView(mHeaderView);
		
	}
     
     /**
      * Factory that bundles the memo and its extra as arguments, so the fragment can read them
      * back in onCreateView.
      */
     public static Fragment getFragmentFromMemo(Memo memo,Memo_extra memo_extra) {
		 
    	 MemoDetailFragment detailFragment = new MemoDetailFragment();
		 Bundle bundle = new Bundle();
		 bundle.putSerializable(DETAIL_MEMO, memo);
		 bundle.putSerializable(DETAIL_MEMOEXTRA, memo_extra);
		 detailFragment.setArguments(bundle);
		 return detailFragment;
	}
	
}
