/*
 * Builds one memo's detail page: a ScrollListView whose header shows the memo (title, time,
 * content, photo, location, emotion and weather icons), whose body lists weibo comments through an
 * endless adapter, and whose footer adds a spacer. Comments come either from the local comments
 * table (loadData) or from a WeiboCommentsRequest that reports back through onReceived. The
 * background cacheInBackground polls mCurrentLoadStatus until onReceived moves it off LOADING,
 * then drains mTempCacheComments into the adapter. toggleList switches the adapter between mode 1
 * (normal) and mode 2 (full), animating the activity's shared header and footer views out or back
 * in. removeAllViews sets shutDown, so later network callbacks only release the waiting loop.
 */
package com.cyvatix.views;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.cyvatix.DaysMemoActivity;
import com.cyvatix.JijiApp;
import com.cyvatix.R;
import com.cyvatix.adapter.MemoDetailWeiboAdapter;
import com.cyvatix.db.DatabaseHelper;
import com.cyvatix.models.db.Memo;
import com.cyvatix.models.db.Memo_extra;
import com.cyvatix.models.db.Memo_weibo;
import com.cyvatix.models.db.Weibo_comment;
import com.cyvatix.models.others.DetailPhotoModle;
import com.cyvatix.models.others.Setting;
import com.cyvatix.modules.share.HttpCommentStatus;
import com.cyvatix.modules.share.OnReceiveDataListener;
import com.cyvatix.modules.share.WeiboCommentsRequest;
import com.cyvatix.modules.share.WeiboTencAccessToken;
import com.cyvatix.utils.DateUtils;
import com.cyvatix.utils.LoadImage;
import com.cyvatix.utils.StringUtils;
import com.cyvatix.utils.ToastUtil;
import com.cyvatix.widgets.commonsware.cwac.endless.EndlessAdapter;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.weibo.sdk.android.Oauth2AccessToken;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class MemoDetailItem extends LinearLayout implements
		OnReceiveDataListener {
	private static final String TAG = "MemoDetailItem";
	/**
	 * Used twice: as the duration of the animation into full mode, and as the delay in toggleList
	 * before changeToNormalMode starts.
	 */
	private static final int SCROLL_TO_FULL_TIME = 500;
	
	/**
	 * mType is chosen in initHeaderView; it selects both the header layout and which pair of icon
	 * arrays (the Detail ones or the plain ones) is used.
	 */
	private static final int TYPE_NO_PHOTO = 1;
	private static final int TYPE_PHOTO = 2;
	/**
	 * A longer first location is cut to this many characters plus "...", e.g. a 14-character name
	 * becomes its first 10 characters followed by "...".
	 */
	public static final int WEIBO_MAX_LOCATION_LENGTH = 10;
	
	/**
	 * Written by onReceived, getDataFromNet and cacheInBackground, and read by the polling loops
	 * in cacheInBackground; volatile makes each write visible to the looping thread.
	 */
	private volatile int mCurrentLoadStatus;
	/**
	 * READY lets another page be requested, LOADING blocks a second request and keeps
	 * cacheInBackground waiting, and LOADED means no more data is expected.
	 */
	public static final int LOADING_STATUS_READY = 10;
	public static final int LOADING_STATUS_LOADING = 11;
	public static final int LOADING_STATUS_LOADED = 12;
	public static final int LOADING_STATUS_STOPPING = 13;
	
	private View mView;
	private ScrollListView mListView;
	private View mHeaderView;
	private View mFooterView;
	private View mTmpFooterSpaceView;
	private BounceViewFlipper mViewFlipper;
	private Context mContext;

	private ListAdapter mAdapter;

	private Memo memo;
	private Memo_extra memo_extra;
	private Memo_weibo memo_weibo;
	/**
	 * mComments is handed to MemoDetailWeiboAdapter, while mTempCacheComments is filled by
	 * onReceived and emptied by cacheInBackground after each wait.
	 */
	private Vector<Weibo_comment> mComments;
	private Vector<Weibo_comment> mTempCacheComments;
	/**
	 * Passed to every WeiboCommentsRequest and advanced only when onReceived gets a non-empty
	 * page.
	 */
	private int currentPage = 1;
	
	private int mType;

	public interface OnLoadImageWidget {
		public LoadImage getLoadTool();

		public Map<String, DetailPhotoModle> getModelsMap();
	}

	private DatabaseHelper dbHelper;
	private LoadImage loadImage;
	private Map<String, DetailPhotoModle> mPhotoModles;

	/**
	 * These two constructors only set layout params and never call initView, so the list, adapter
	 * and memo fields stay null with them.
	 */
	public MemoDetailItem(Context context) {
		super(context);
		this.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));
	}

	public MemoDetailItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));
	}

	/**
	 * The context must be a DaysMemoActivity, since it is cast to obtain the image loader, the
	 * photo model map and the shared header and footer views.
	 */
	public MemoDetailItem(Memo memo, Memo_extra memo_extra,
			Memo_weibo memo_weibo, Context context,
			BounceViewFlipper viewFlipper) {
		this(context);
		this.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));
		this.memo = memo;
		this.memo_extra = memo_extra;
		this.memo_weibo = memo_weibo;
		// The weibo keys are parsed here because initView, through initFooterView, reads them.
		this.memo_weibo.weiboFromString();
		this.mContext = context;
		this.mViewFlipper = viewFlipper;
		this.loadImage = ((DaysMemoActivity) this.mContext).getLoadTool();
		this.mPhotoModles = ((DaysMemoActivity) this.mContext)
				.getModelsMap();
		this.dbHelper = DatabaseHelper.getInstance(context);
		initView();
	}

	/**
	 * Collects cached comments in two queries: rows of type "sina" matching the sina key, then
	 * rows of type "tenc" matching the tencent key, in that order. A null or empty key skips its
	 * query. On an SQLException the rows gathered so far are returned, which may be an empty
	 * vector.
	 */
	private Vector<Weibo_comment> loadData(DatabaseHelper dbHelper) {
		Vector<Weibo_comment> localComments = new Vector<Weibo_comment>();
		try {
			Dao<Weibo_comment, Integer> mDao = dbHelper.getWeiboCommentDao();
			String sinaKey = memo_weibo.getWeiboSinaKey();
			String tencKey = memo_weibo.getWeiboTencentKey();
			if (!StringUtils.isNullOrEmpty(sinaKey)) {
				// has sina
				QueryBuilder<Weibo_comment, Integer> builder = mDao
						.queryBuilder();
				// Builds commentstype = "sina" AND weiboid = sinaKey; the tencent block below
				// repeats this with "tenc".
				Where<Weibo_comment, Integer> where = builder.where();
				where.eq("commentstype", "sina");
				where.and();
				where.eq("weiboid", sinaKey);
				builder.setWhere(where);
				PreparedQuery<Weibo_comment> pQuery = builder.prepare();
				List<Weibo_comment> lists = mDao.query(pQuery);
				if (lists != null && lists.size() > 0) {
					localComments.addAll(lists);
				}
			}
			if (!StringUtils.isNullOrEmpty(tencKey)) {
				// has tenc
				QueryBuilder<Weibo_comment, Integer> builder = mDao
						.queryBuilder();
				Where<Weibo_comment, Integer> where = builder.where();
				where.eq("commentstype", "tenc");
				where.and();
				where.eq("weiboid", tencKey);
				builder.setWhere(where);
				PreparedQuery<Weibo_comment> pQuery = builder.prepare();
				List<Weibo_comment> lists = mDao.query(pQuery);
				if (lists != null && lists.size() > 0) {
					localComments.addAll(lists);
				}
			}
		} catch (SQLException e) {
		}
		return localComments;
	}

	/**
	 * header and footer belong to the activity and are shared with other items; the two indicator
	 * views are the tips hidden and restored during mode changes.
	 */
	private View header;
	private View headerIndcator;
	private View footer;
	private View footerIndcator;
	/**
	 * Both initHeaderView and initFooterView run before setAdapter, because older ListView
	 * versions accept header and footer views only before an adapter is set. initFooterView also
	 * casts mAdapter, so it must follow the adapter's creation.
	 */
	private void initView() {
		header = ((DaysMemoActivity) mContext).getDetailHeaderView();
		footer = ((DaysMemoActivity) mContext).getDetailFooterView();
		
		LayoutInflater mInflater = LayoutInflater.from(mContext);
		mView = mInflater.inflate(R.layout.memo_detail_item, null);
		mView.setLayoutParams(new LayoutParams(
				LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT));
		mListView = (ScrollListView) mView
				.findViewById(R.id.bounce_scroll_listview);
		mComments = new Vector<Weibo_comment>();
		mTempCacheComments = new Vector<Weibo_comment>();
		initHeaderView();
		MemoDetailWeiboAdapter tempAdapter = new MemoDetailWeiboAdapter(
				mContext, mComments);
		mAdapter = new WeiboEndlessAdapter(mContext, tempAdapter);
		// normal mode
		((WeiboEndlessAdapter) mAdapter).setModeType(1);

		initFooterView();
		
		mListView.setAdapter(mAdapter);
		addView(mView);
	}

	private View headerViewWrapper;
	/**
	 * The photo layout is used only when the memo both has a photo and the photo exists; any other
	 * combination gets the no-photo layout.
	 */
	private void initHeaderView() {
		LayoutInflater mInflater = LayoutInflater.from(mContext);
		View headerView;
		if (!(memo.hasPhoto() && memo.isPhotoExisted())) {
			headerView = mInflater
					.inflate(R.layout.memo_detail_item_header_no_photo, null);
			mType = TYPE_NO_PHOTO;
		} else {
			headerView = mInflater.inflate(R.layout.memo_detail_item_header,
					null);
			mType = TYPE_PHOTO;
		}

		ImageView memoPhoto = (ImageView) headerView
				.findViewById(R.id.memo_item_photo);
		PredicateLayout atLayout = (PredicateLayout) headerView
				.findViewById(R.id.memo_item_at);
		TextView memoLoc = (TextView) headerView.findViewById(R.id.memo_item_loc);
		ImageView memoEmotion = (ImageView) headerView
				.findViewById(R.id.memo_item_emotion);
		ImageView memoWeather = (ImageView) headerView
				.findViewById(R.id.memo_item_weather);
		TextView memoTime = (TextView) headerView.findViewById(R.id.memo_item_time);
		TextView memoContent = (TextView) headerView
				.findViewById(R.id.memo_item_content);
		LinearLayout titleLayout = (LinearLayout) headerView
				.findViewById(R.id.memo_item_title_container);
		TextView titleView = (TextView) headerView
				.findViewById(R.id.memo_item_title);

		/************* title *****************/
		String titleString = memo_extra.getWextratitle();
		if (StringUtils.isNullOrEmpty(titleString)) {
			titleLayout.setVisibility(View.GONE);
		} else {
			titleView.setText(titleString);
			titleLayout.setVisibility(View.VISIBLE);
		}

		/************* time *****************/
		memoTime.setText(DateUtils.transform(memo.getTime(),
				"HH:mm"));

		/************* content *****************/
		if (StringUtils.isNullOrEmpty(memo.getContent())) {
			// With empty content, the photo layout hides the text view and its bottom divider,
			// while the no-photo layout hides only its divider and leaves an empty text view.
			if (mType == TYPE_PHOTO) {
				memoContent.setVisibility(View.GONE);
				headerView.findViewById(R.id.memo_item_divider_bottom)
						.setVisibility(View.GONE);
			} else {
				headerView.findViewById(R.id.memo_item_divider).setVisibility(
						View.GONE);
			}
			memoContent.setText("");
		} else {

			memoContent.setText(memo.getContent());
		}

		/************* photo and location *****************/
		if (memo.hasPhoto() && memo.isPhotoExisted()) {
			memoPhoto.setVisibility(View.VISIBLE);
			StringBuilder sb = new StringBuilder();
			// Key "id:photo", e.g. id 7 and photo "a.jpg" give "7:a.jpg". The same string becomes
			// the view's tag, the lookup key in the photo model map and the argument to
			// loadImageByUrl.
			sb.append(memo.getId()).append(":").append(memo.getPhoto());
			String pathString = sb.toString();
			memoPhoto.setTag(pathString);
			DetailPhotoModle pm = this.mPhotoModles.get(pathString);
			// When a model exists, the view is sized from its stored width and height before the
			// image is requested; otherwise the layout's own size stays.
			if (pm != null) {
				LoadImage.setImageViewLayoutParams(memoPhoto, pm.getWidth(),
						pm.getHeight());
			}
			loadImage.loadImageByUrl(pathString, this.mViewFlipper);
		} else {
			memoPhoto.setVisibility(View.GONE);
		}
		if (memo.hasLoc()) {
			memoLoc.setVisibility(View.VISIBLE);
			// Only the first entry of the location list is shown.
			String locString = (String) memo.getLocList().get(0);
			if(locString.length() > WEIBO_MAX_LOCATION_LENGTH){
				StringBuilder sb = new StringBuilder();
				sb.append(locString.substring(0, WEIBO_MAX_LOCATION_LENGTH)).append("...");
				locString = sb.toString();
			}
			memoLoc.setText(locString);
		} else {
			memoLoc.setVisibility(View.GONE);
		}

		// The divider below the at and location row shows whenever either of them is present.
		if (memo.hasAt() || memo.hasLoc()) {
			headerView.findViewById(R.id.memo_item_header_divider)
					.setVisibility(View.VISIBLE);
		} else {
			headerView.findViewById(R.id.memo_item_header_divider)
					.setVisibility(View.GONE);
		}

		/************* weather and emotion *****************/
		if (mType == TYPE_PHOTO) {
			// An emotion id is used only when it is non-null and below the array length, otherwise
			// index 4 is shown; weather falls back to index 0. For example, id 9 with a 6-entry
			// array shows index 4.
			if (memo_extra.getTemperId() != null
					&& memo_extra.getTemperId() < Setting.emotionImgIdsDetail.length) {
				int emotionId = memo_extra.getTemperId();
				memoEmotion.setVisibility(View.VISIBLE);
				memoEmotion.setImageResource(Setting.emotionImgIdsDetail[emotionId]);
			} else {
				memoEmotion.setVisibility(View.VISIBLE);
				memoEmotion.setImageResource(Setting.emotionImgIdsDetail[4]);
			}
			if (memo_extra.getWeatherId() != null
					&& memo_extra.getWeatherId() < Setting.weatherImgIdsDetail.length) {
				int weatherId = memo_extra.getWeatherId();
				memoWeather.setVisibility(View.VISIBLE);
				memoWeather.setImageResource(Setting.weatherImgIdsDetail[weatherId]);
			} else {
				memoWeather.setVisibility(View.VISIBLE);
				memoWeather.setImageResource(Setting.weatherImgIdsDetail[0]);
			}
		}else{
			if (memo_extra.getTemperId() != null
					&& memo_extra.getTemperId() < Setting.emotionImgIds.length) {
				int emotionId = memo_extra.getTemperId();
				memoEmotion.setVisibility(View.VISIBLE);
				memoEmotion.setImageResource(Setting.emotionImgIds[emotionId]);
			} else {
				memoEmotion.setVisibility(View.VISIBLE);
				memoEmotion.setImageResource(Setting.emotionImgIds[4]);
			}
			if (memo_extra.getWeatherId() != null
					&& memo_extra.getWeatherId() < Setting.weatherImgIds.length) {
				int weatherId = memo_extra.getWeatherId();
				memoWeather.setVisibility(View.VISIBLE);
				memoWeather.setImageResource(Setting.weatherImgIds[weatherId]);
			} else {
				memoWeather.setVisibility(View.VISIBLE);
				memoWeather.setImageResource(Setting.weatherImgIds[0]);
			}
		}

		mHeaderView = headerView;

		// headerViewWrapper is the part of this header that full mode hides and normal mode shows
		// again.
		mListView.addHeaderView(mHeaderView);
		headerViewWrapper = mHeaderView.findViewById(R.id.memo_detail_header);
	}

	/**
	 * Comments are enabled only when the memo has at least one weibo key and the global comment
	 * switch is on. If they are off, the endless adapter stops appending and the wrapped adapter
	 * is told there is no weibo.
	 */
	private void initFooterView() {

		memo_weibo.weiboFromString();
		LayoutInflater mInflater = LayoutInflater.from(mContext);
		mFooterView = mInflater.inflate(R.layout.memo_detail_item_footer, null);
		
		// The footer tip comes from the list layout, and the header tip comes from the header view
		// built just before.
		footerIndcator = mView.findViewById(R.id.bounce_scroll_listview_footer_tip);
		headerIndcator = mHeaderView.findViewById(R.id.bounce_scroll_listview_header_tip);
		boolean tencIsNull = StringUtils.isNullOrEmpty(memo_weibo
				.getWeiboTencentKey());
		boolean sinaIsNull = StringUtils.isNullOrEmpty(memo_weibo
				.getWeiboSinaKey());
		boolean finalCommentSwitch = (!(sinaIsNull && tencIsNull) && Setting
				.getWeiboCommentSwitch());
		if(!finalCommentSwitch){
			((WeiboEndlessAdapter)mAdapter).setKeepOnAppending(false);
		}
		
		((MemoDetailWeiboAdapter) ((WeiboEndlessAdapter) mAdapter)
				.getWrapListAdapter()).setHasWeibo(finalCommentSwitch);
		mListView.addFooterView(mFooterView);
		// This spacer is made visible only while the list scrolls into full mode, and it is hidden
		// again when that animation ends.
		mTmpFooterSpaceView = mFooterView.findViewById(R.id.weibo_comment_long_footer);
	}

	/*************************** Public Methods ************************************************/

	public void setOnBounceScrollListener(
			ScrollListView.OnBounceScrollChangedListener bounceScrollChangedListener) {
		mListView.setOnBounceScrollListener(bounceScrollChangedListener);
	}

	/**
	 * Swaps the pull-down area for the end container showing tip; unlike the footer version, the
	 * pull-down container is looked up through mListView.
	 */
	public void hideHeadWithSpace(String tip) {
		mListView.findViewById(R.id.pull_down_container).setVisibility(View.GONE);
		((TextView) mView.findViewById(R.id.pull_down_end_text)).setText(tip);
		mView.findViewById(R.id.pull_down_end_container).setVisibility(View.VISIBLE);
	}

	public void hideFootWithSpace(String tip) {
		mView.findViewById(R.id.pull_up_container).setVisibility(View.GONE);
		((TextView) mView.findViewById(R.id.pull_up_end_text)).setText(tip);
		mView.findViewById(R.id.pull_up_end_container).setVisibility(View.VISIBLE);
	}

	public boolean isNeedDoTopIndicate() {
		return mListView.isNeedDoTopIndicate();
	}

	/**
	 * if scroll the memo_detail_item .. we need the top indicate
	 * 
	 * @param isNeedDoTopIndicate
	 */
	public void setNeedDoTopIndicate(boolean isNeedDoTopIndicate) {
		mListView.setNeedDoTopIndicate(isNeedDoTopIndicate);
	}

	/**
	 * Returns false without starting anything, after a toast, when there is no connection or
	 * neither weibo account is authorised. Otherwise it returns true, even when a request is
	 * already running; in that case no second request starts and the caller waits on the one in
	 * flight.
	 */
	private boolean getDataFromNet(boolean isFirst) {
		boolean isLoading = false;
		if(!HttpCommentStatus.isConnectingToInternet()){
			ToastUtil.showMessage(JijiApp.getContext(), JijiApp.getContext().getString(R.string.weibo_comment_no_net));
			return isLoading;
		}else if(!checkAuth()){
			ToastUtil.showMessage(JijiApp.getContext(), JijiApp.getContext().getString(R.string.weibo_comment_no_auth));
			return isLoading;
		}
		isLoading = true;
		// Setting LOADING here, before start, keeps a second call from launching a parallel
		// request for the same page.
		if (mCurrentLoadStatus != LOADING_STATUS_LOADING) {
			mCurrentLoadStatus = LOADING_STATUS_LOADING;
			mListView.setmCurrentLoadStatus(LOADING_STATUS_LOADING);
			// isFirst only chooses the boolean passed to WeiboCommentsRequest; the page and memo
			// uuid are the same either way.
			if (isFirst) {
				WeiboCommentsRequest request = new WeiboCommentsRequest(
						memo_weibo, dbHelper, true, currentPage, memo.getUuid());
				request.start();
			} else {
				WeiboCommentsRequest request = new WeiboCommentsRequest(
						memo_weibo, dbHelper, false, currentPage, memo.getUuid());
				request.start();
			}
		}
		return isLoading;
	}
	
	/**
	 * Authorised means that, for at least one service, this memo has a key, a stored user exists
	 * (the tencent token's user name, or the separately stored sina user), and the stored session
	 * is valid.
	 */
	private boolean checkAuth(){
		boolean hasAuth = false;
		memo_weibo.weiboFromString();
		boolean sinaIsNotNull = !StringUtils.isNullOrEmpty(memo_weibo
				.getWeiboSinaKey());
		boolean tencIsNotNull = !StringUtils.isNullOrEmpty(memo_weibo
				.getWeiboTencentKey());
		WeiboTencAccessToken tencAccessToken = Setting.readTencAccessToken();
		Oauth2AccessToken accessToken = Setting.readSinaWeiboAccessToken();
		String statusSina = Setting.readSinaWeiboUser();
		boolean tencIsAuth = (tencIsNotNull
				&& !StringUtils.isNullOrEmpty(tencAccessToken.getUserName())
				&& tencAccessToken.isSessionValid());
		boolean sinaIsAuth = (sinaIsNotNull
				&& !StringUtils.isNullOrEmpty(statusSina) && accessToken
				.isSessionValid());
		if(sinaIsAuth || tencIsAuth){
			hasAuth = true;
		}
		return hasAuth;
		
	}

	/*************************** Implement From OnReceiveData ************************************************/
	@Override
	public void onReceived(boolean hasData, Vector<Weibo_comment> results,
			int count) {
		// After teardown, the callback only sets LOADED, which ends any cacheInBackground wait;
		// the adapter and list are left alone.
		if (shutDown) {
			mCurrentLoadStatus = LOADING_STATUS_LOADED;
		} else {
			// A count of -1 carries no total, so the previous comment number is kept.
			if(count != -1){
				((MemoDetailWeiboAdapter) ((WeiboEndlessAdapter) mAdapter)
						.getWrapListAdapter()).setCommentNum(count);
			}
			if (hasData) {
				// set must run so that it will keep adding
				((WeiboEndlessAdapter) mAdapter).setKeepOnAppending(true);
				// Example: a first page of 20 comments is stashed and currentPage becomes 2. An
				// empty page leaves the page and the cache unchanged, so the waiting loader finds
				// nothing to append.
				if (results.size() > 0) {
					mTempCacheComments.clear();
					mTempCacheComments.addAll(results);
					currentPage++;
				}
				// Leaving LOADING here is what releases the polling loop in cacheInBackground.
				mCurrentLoadStatus = LOADING_STATUS_READY;
				mListView.setmCurrentLoadStatus(LOADING_STATUS_READY);
			} else {
				((WeiboEndlessAdapter) mAdapter).setKeepOnAppending(false);
				mCurrentLoadStatus = LOADING_STATUS_LOADED;
				mListView.setmCurrentLoadStatus(LOADING_STATUS_LOADED);
				// The "no more" toast is skipped when the known comment count is 0.
				if(((MemoDetailWeiboAdapter) ((WeiboEndlessAdapter) mAdapter).getWrapListAdapter()).getCommentNum() != 0){
					//don't make toast when there is not any comment
					ToastUtil.showMessage(JijiApp.getContext(), JijiApp.getContext().getString(R.string.weibo_comment_no_more));
				}
			}
		}
	}

	@Override
	public boolean isNeedPaused() {
		return false;
	}

	/**
	 * shutDown is set only by removeAllViews and never cleared. isTheEnd is set true when comments
	 * came from the local table and read at the end of the full-mode animation.
	 */
	private boolean shutDown = false;
	//whether is the end 
	private boolean isTheEnd = false;

	@Override
	public void removeAllViews() {
		// shutDown is set first, so a late onReceived no longer touches the adapter. A
		// NullPointerException from detaching or emptying the header and footer is swallowed, so
		// recycleRes and the superclass removal still run.
		shutDown = true;
		((MemoDetailWeiboAdapter) ((WeiboEndlessAdapter) mAdapter)
				.getWrapListAdapter()).destoryLoader();
		//remove the weibo header and footer
		try{
			mListView.removeHeaderView(mHeaderView);
			mListView.removeFooterView(mFooterView);
			((ViewGroup)mHeaderView).removeAllViews();
			((ViewGroup)mFooterView).removeAllViews();
		}catch(NullPointerException e){
		}
		mListView.recycleRes();
		super.removeAllViews();
	}


	/**
	 * In full mode this puts the shared header and footer back in place, fully opaque, within 1
	 * ms; in normal mode it does nothing.
	 */
	public void rollBackPropertyAnimation() {
		if (mAdapter == null)
			return;
		// full mode
		if (((WeiboEndlessAdapter) mAdapter).getModeType() == 2) {
			AnimatorSet mAnimatorSet = new AnimatorSet();
			mAnimatorSet.playTogether(
					ObjectAnimator.ofFloat(header, "translationY",
							-header.getHeight(), 0),
					ObjectAnimator.ofFloat(header, "alpha", 0f, 1f),
					ObjectAnimator.ofFloat(footer, "translationY",
							footer.getHeight(), 0),
					ObjectAnimator.ofFloat(footer, "alpha", 0f, 1f));
			mAnimatorSet.setDuration(1);
			mAnimatorSet.start();
		}
	}
	
	
	public void clearWindowView() {
		if(mListView != null){
			mListView.recycleRes();
		}
	}	
	
	public boolean isInNormalMode() {
		return ((WeiboEndlessAdapter) mAdapter).getModeType() == 1;
	}
	
	/**
	 * Ignored while the list is animating. From full mode, the list first scrolls to position 1,
	 * and after SCROLL_TO_FULL_TIME it resets its scroll and animates back to normal.
	 */
	public void toggleList(View view) {
		if (mListView.isInAnimation()) {
			Log.d(TAG, "Can not toggleList in animation");
			return;
		}
		if (((WeiboEndlessAdapter) mAdapter).getModeType() == 1) {
			changeToFullMode();
		} else {
			mListView.smoothScrollToPosition(1);
			new Handler().postDelayed(new Runnable() {
	            public void run() {
	            	mListView.scrollTo(0, 0);
	            	changeToNormalMode();
	            }
	        }, SCROLL_TO_FULL_TIME);
		}
	}

	private int listScrollDistance;
	/**
	 * The adapter switches to mode 2 and refreshes. The list scrolls by the measured distance over
	 * 400 ms, while the shared header slides up, the footer slides down and both fade out over 500
	 * ms. Touch stays disabled until the end, when the list enters full mode with position 1 at
	 * its top.
	 */
	private void changeToFullMode() {
		Log.d(TAG, "Entering FULL Mode");
		// Example: if the second visible child's top is at 350 px, the list scrolls 350 px now,
		// and changeToNormalMode later scrolls back by -350.
		listScrollDistance = caculateHeight();
		mTmpFooterSpaceView.setVisibility(View.VISIBLE);
		((WeiboEndlessAdapter) mAdapter)
				.setModeType(2);
		((WeiboEndlessAdapter) mAdapter).notifyDataSetChanged();
		mListView.smoothScrollBy(listScrollDistance, 400);
		mListView.setEnabled(false);
		AnimatorSet mAnimatorSet = new AnimatorSet();
		mAnimatorSet.playTogether(ObjectAnimator.ofFloat(header, "translationY", -header.getHeight()),
				 ObjectAnimator.ofFloat(header, "alpha", 1f, 0f),
				 ObjectAnimator.ofFloat(footer, "translationY", footer.getHeight()),
				 ObjectAnimator.ofFloat(footer, "alpha", 1f, 0f));
		mAnimatorSet.setDuration(SCROLL_TO_FULL_TIME);
		mAnimatorSet.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {
				// Both tips are hidden for the whole of full mode and restored only at the end of
				// changeToNormalMode.
				footerIndcator.setVisibility(View.GONE);
				headerIndcator.setVisibility(View.INVISIBLE);
			}
			@Override
			public void onAnimationEnd(Animator animation) {
				header.clearAnimation();
				footer.clearAnimation();
				footer.setVisibility(View.GONE);
				header.setVisibility(View.GONE);
				header.invalidate();
				footer.invalidate();
				headerViewWrapper.setVisibility(View.GONE);
				mTmpFooterSpaceView.setVisibility(View.GONE);
				mListView.changeToFullMode();
				mListView.setEnabled(true);
				mListView.setSelectionFromTop(1, 0);
				// Appending resumes only when the last load did not come from the local table,
				// because that path marks the end.
				if(!isTheEnd){
					//have other comment waiting to append
					((WeiboEndlessAdapter)mAdapter).setKeepOnAppending(true);
				}
				
			}			
			@Override
			public void onAnimationCancel(Animator animation) { }
			
			@Override
			public void onAnimationRepeat(Animator animation) {
			}
		});
		mAnimatorSet.start();
	}
	
	/**
	 * Reverses changeToFullMode. The wrapper reappears, the list returns by -listScrollDistance
	 * over 400 ms, and the shared views slide and fade in over 600 ms. The adapter goes back to
	 * mode 1 only when the animation ends, so rows keep their full-mode form while it runs.
	 */
	private void changeToNormalMode(){
		Log.d(TAG, "Entering Normal Mode");
		mListView.recycleRes();
		headerViewWrapper.setVisibility(View.VISIBLE);
		mListView.setSelectionFromTop(1, 0);
		mListView.smoothScrollBy(-listScrollDistance, 400);
		mListView.setEnabled(false);
		AnimatorSet mAnimatorSet = new AnimatorSet();
		mAnimatorSet.playTogether(ObjectAnimator.ofFloat(header, "translationY", -header.getHeight(), 0),
								  ObjectAnimator.ofFloat(header, "alpha", 0f, 1f),
 								  ObjectAnimator.ofFloat(footer, "translationY", footer.getHeight(), 0),
				                  ObjectAnimator.ofFloat(footer, "alpha", 0f, 1f));
		mAnimatorSet.setDuration(600);
		mAnimatorSet.addListener(new Animator.AnimatorListener() {
			/**
			 * before the animation
			 */
			@Override
			public void onAnimationStart(Animator animation) {
				header.clearAnimation();
				footer.clearAnimation();
				header.setVisibility(View.VISIBLE);
				footer.setVisibility(View.VISIBLE);
				header.invalidate();
				footer.invalidate();
				mListView.changeToNormalMode();
				
			}
			/**
			 * after the animation
			 */
			@Override
			public void onAnimationEnd(Animator animation) {
				((WeiboEndlessAdapter) mAdapter).setModeType(1);
				((WeiboEndlessAdapter) mAdapter).notifyDataSetChanged();
				mListView.setEnabled(true);
				footerIndcator.setVisibility(View.VISIBLE);
				headerIndcator.setVisibility(View.VISIBLE);
			}
			@Override
			public void onAnimationCancel(Animator animation) {
			}
			@Override
			public void onAnimationRepeat(Animator animation) {
			}
		});
		mAnimatorSet.start();
	}
	
	/**
	 * getChildAt counts from the first visible row, so this reads the top of the second row on
	 * screen; at least two children must be laid out.
	 */
	private int caculateHeight() {
		//top of the second visible child of the list
		int topHeight = mListView.getChildAt(1).getTop();
		return topHeight;
	}
	
	/******************************** Temp Adapter *****************************************/
	/**
	 * a wrapper class to endless adapter
	 * 
	 */
	public class WeiboEndlessAdapter extends EndlessAdapter {

		/**
		 * Holds the batch produced by cacheInBackground until appendCachedData adds it to the
		 * wrapped adapter; each cacheInBackground call clears it first.
		 */
		private Vector<Weibo_comment> mTempComments;

		public WeiboEndlessAdapter(Context context, ListAdapter wrapped) {
			this(context, wrapped, R.layout.weibo_comment_load_progress);
		}

		public WeiboEndlessAdapter(Context context, ListAdapter wrapped,
				int pendingResource) {
			super(context, wrapped, pendingResource);
			this.setModeType(1);
			mTempComments = new Vector<Weibo_comment>();
		}

		/**
		 * The mode lives in the wrapped MemoDetailWeiboAdapter, which is why getModeType reads it
		 * back from there.
		 */
		public void setModeType(int type) {
			((MemoDetailWeiboAdapter) this.getWrapListAdapter())
					.setModeType(type);
		}

		public int getModeType() {
			return ((MemoDetailWeiboAdapter) this.getWrapListAdapter())
					.getModeType();
		}

		@Override
		protected boolean cacheInBackground() throws Exception {
			// EndlessAdapter runs this off the UI thread and then calls appendCachedData; the
			// return value says whether to keep appending. Mode 1 loads one batch, from the
			// network when the memo needs a request and a request started, or else from the local
			// table, and then stops. Mode 2 fetches the next page and keeps going while pages
			// bring comments.
			boolean tryAgain = true;
			int mode = this.getModeType();
			mTempComments.clear();
			isTheEnd = false;
			// mode 1 is normal, mode 2 is full
			if (mode == 1) {
				if (memo_weibo.isNeedRequestWeibo() && getDataFromNet(true)) {
					// Sleeps in 100 ms steps until onReceived, or the shutDown branch, moves the
					// status off LOADING.
					while (mCurrentLoadStatus == LOADING_STATUS_LOADING) {
						Thread.sleep(100);
					}
					if (!mTempCacheComments.isEmpty()) {
						mTempComments.addAll(mTempCacheComments);
						mTempCacheComments.clear();
					}
					tryAgain = false;
				} else {
					// On the local path, LOADING is held for 300 ms, the rows are read, and the
					// status ends as LOADED; isTheEnd marks that nothing more will come.
					mCurrentLoadStatus = LOADING_STATUS_LOADING;
					Thread.sleep(300);
					isTheEnd = true;
					Vector<Weibo_comment> result = loadData(dbHelper);
					mTempComments.addAll(result);
					int count = result.size();
					// A stored total other than null or -1 overrides the row count, e.g. 3 cached
					// rows but a stored 12 shows 12.
					if(memo_weibo.getWeibocommentnum() != null && memo_weibo.getWeibocommentnum() != -1){
						count = memo_weibo.getWeibocommentnum();
					}
					((MemoDetailWeiboAdapter)((WeiboEndlessAdapter) mAdapter)
							.getWrapListAdapter()).setCommentNum(count);
					tryAgain = false;
					mCurrentLoadStatus = LOADING_STATUS_LOADED;
				}
			} else if (mode == 2) {
				if (getDataFromNet(false)) {
					while (mCurrentLoadStatus == LOADING_STATUS_LOADING) {
						Thread.sleep(100);
					}
					if (!mTempCacheComments.isEmpty()) {
						mTempComments.addAll(mTempCacheComments);
						mTempCacheComments.clear();
					} else {
						// An empty page ends appending in full mode, since onReceived already
						// recorded that no more data came.
						tryAgain = false;
					}
				} else {
					tryAgain = false;
				}
			}
			return (tryAgain);
		}

		@Override
		protected void appendCachedData() {
			// The wrapped adapter is refreshed even when the batch is empty.
			if (mTempComments.size() > 0) {
				addAllComments(mTempComments);
			}
			((MemoDetailWeiboAdapter) this.getWrapListAdapter())
					.notifyDataSetChanged();
		}

		/**
		 * These helpers forward straight to the wrapped MemoDetailWeiboAdapter.
		 */
		public void addAllComments(Vector<Weibo_comment> comments) {
			((MemoDetailWeiboAdapter) this.getWrapListAdapter())
					.addAllComments(comments);
		}

		public void addComment(Weibo_comment comment) {
			((MemoDetailWeiboAdapter) this.getWrapListAdapter())
					.addComment(comment);
		}

		public void clearAllComments() {
			((MemoDetailWeiboAdapter) this.getWrapListAdapter())
					.clearAllComments();
		}

	}

}
