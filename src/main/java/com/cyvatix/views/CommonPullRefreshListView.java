/*
 * Extends ListView with a hidden pull-down header and an optional "load more" footer, each driven
 * through three states, and with image loading for visible rows once scrolling stops. Touch moves
 * are measured in dispatchTouchEvent and handed to an enclosing CommonPullRefreshView, which does
 * the pulling and reports back through onRefreshStateChanged into mIsRefreshing. A REFRESHING
 * transition notifies the header or footer listener, chosen by mPullState. Reaching the end of the
 * list starts a footer load on its own. The application must call onRefreshComplete when its data
 * arrives, which restores both views and unlocks the parent.
 */
package com.cyvatix.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvatix.R;
import com.cyvatix.utils.AsyncImageLoader;
import com.cyvatix.utils.StringUtils;

/*
 * 自定义下拉刷新的ListView
 */
public class CommonPullRefreshListView extends ListView implements AbsListView.OnScrollListener, CommonPullRefreshView.OnRefreshStateChangedListener {

	private static final String LOG_TAG = CommonPullRefreshListView.class.getSimpleName();
	
	/**
	 * Shared by header and footer; only the REFRESHING transition notifies a refresh listener.
	 */
	private static enum State {
		PULL_TO_REFRESH, RELEASE_TO_REFRESH, REFRESHING
	}
	
	/**
	 * Chooses which listener a REFRESHING transition notifies: PULL_UP_STATE lets only the header
	 * listener fire, PULL_DOWN_STATE only the footer listener.
	 */
	private static enum PullState {
		PULL_UP_STATE, PULL_DOWN_STATE
	}
	
	private OnHeaderRefreshListener mOnHeaderRefreshListener;
	private OnFooterRefreshListener mOnFooterRefreshListener;
	private OnScrollingStateListener mOnScrollingStateListener;
	private OnItemClickListener mOnItemClickListener;
	/**
	 * The list registers itself with super as the scroll listener, so the caller's listener is
	 * kept here and called after the list's own handling in onScroll and onScrollStateChanged.
	 */
	private OnScrollListener mOnScrollListener;
	private OnRefreshStateChangedListener mOnRefreshStateChangedListener;

	
	private LinearLayout mHeaderContainer;
	private RelativeLayout mHeaderLayout;
	private TextView mHeaderTipsTextView;
	private TextView mHeaderUpdatedTextView;
	private CommonProcessBar mHeaderProgressView;
	private ImageView mHeaderArrowImageView;
	
	private LinearLayout mFooterContainer;
	private LinearLayout mFooterLoadingLayout;
	private TextView mFooterMoreButton;
	private TextView mFooterTipsTextView;
	private TextView mFooterDivideTextView; 
	private CommonProcessBar mFooterProgressView;
	
	/**
	 * Set only when the direct parent is a CommonPullRefreshView; while null, touch forwarding and
	 * lock/unlock are skipped.
	 */
	private CommonPullRefreshView mCommonPullRefreshView;
	
	/**
	 * Raw Y of the previous touch event, the reference for each move's deltaY.
	 */
	private int mLasetMotionY;

	
	private State mHeaderState;
	private State mFooterState;
	private PullState mPullState;
	/**
	 * Non-null only in the attribute constructors, and recycled right after init, which reads
	 * index 0 (footer wanted) and index 1 (footer divider); the one-argument constructor leaves it
	 * null so defaults apply.
	 */
	private TypedArray mTypedArray;
	
	private String mHeaderPullToRefreshText;
	private String mHeaderReleaseToRefreshText;
	private String mHeaderRefreshingText;
	private String mUpdatedText;
	
	private String mFooterRefreshingText;

	
	private boolean mIsNeedFooter = true;
	private boolean mIsNeedFooterDivide = false;
	/**
	 * Header height from measureView; the header is hidden by a top margin of its negative.
	 * Static, so every instance reads and writes the same value.
	 */
	private static int mMeasuredHeaderHeight;
	/**
	 * Mirrors the parent's refresh state, not the header or footer state; while true, row layout
	 * is skipped and upward moves and releases are forwarded to the parent.
	 */
	private boolean mIsRefreshing = false;

	
	public CommonPullRefreshListView(Context context) {
		super(context);
		init();
	}
	
	public CommonPullRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTypedArray = context.obtainStyledAttributes(attrs, R.styleable.CommonPullRefreshListView);
		init();
		mTypedArray.recycle();
	}
	
	public CommonPullRefreshListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mTypedArray = context.obtainStyledAttributes(attrs, R.styleable.CommonPullRefreshListView);
		init();
		mTypedArray.recycle();
	}
	
	/**
	 * Kept rather than passed to super: init installs CustomerOnItemClickListener on super, which
	 * forwards here.
	 */
	public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
		mOnItemClickListener = onItemClickListener;
	}
	
	public void setOnHeaderRefreshListener(OnHeaderRefreshListener onHeaderRefreshListener) {
		mOnHeaderRefreshListener = onHeaderRefreshListener;
	}
	
	public void setOnFooterRefreshListener(OnFooterRefreshListener onFooterRefreshListener) {
		mOnFooterRefreshListener = onFooterRefreshListener;
	}
	
	public void setOnRefreshStateChangedListener(OnRefreshStateChangedListener onRefreshStateChangedListener) {
		mOnRefreshStateChangedListener = onRefreshStateChangedListener;
	}
	
	public void setOnScrollingStateListener(OnScrollingStateListener onScrollingStateListener) {
		mOnScrollingStateListener = onScrollingStateListener;
	}
	
	public void setOnScrollListener(OnScrollListener l) {
		mOnScrollListener = l;
	}
	
	/**
	 * Both branches post to the UI queue, so the view change and the flag update happen later; a
	 * call that asks for the state already in place does nothing. Example: hiddenFooter(true) with
	 * the footer shown resets it to idle, removes it, then sets mIsNeedFooter false.
	 */
	public void hiddenFooter(final boolean isHidden) {
		if ((isHidden) && (mIsNeedFooter)) {
			post(new Runnable() {
				public void run() {
					resetFooter();
					CommonPullRefreshListView.this.removeFooterView(mFooterContainer);
					CommonPullRefreshListView.this.mIsNeedFooter = !isHidden;
				}
			});
		}
		else if ((!isHidden) && (!this.mIsNeedFooter)) {
			post(new Runnable() {
				public void run() {
					// A footer turned off by the attribute was never inflated, so it is built
					// here; otherwise removing before adding keeps a single copy, placed after any
					// other footers.
					if (mFooterContainer == null) {
						addFooterView();
					}
					else {
						resetFooter();
						CommonPullRefreshListView.this.removeFooterView(mFooterContainer);
						CommonPullRefreshListView.this.addFooterView(mFooterContainer);
					}
					CommonPullRefreshListView.this.mIsNeedFooter = !isHidden;
				}
			});
		}
	}
	
	public boolean isFooterHiden() {
		return !this.mIsNeedFooter;
	}
	
	/*
	 * is header or footer refreshing
	 */
	public boolean isRefreshing() {
		return (this.mHeaderState == State.REFRESHING) || (this.mFooterState == State.REFRESHING);
	}
	
	public boolean isHeaderRefreshing() {
		return this.mHeaderState == State.REFRESHING;
	}
	
	public boolean isFooterRefreshing() {
		return this.mFooterState == State.REFRESHING;
	}
	
	/**
	 * Set the list to refresh state.
	 */
	public void setRefreshing() {
		// The two posts run in order, so the footer is removed and mIsNeedFooter cleared before
		// setUnpostRefreshing runs, making its footer state change a no-op.
		hiddenFooter(true);
		post(new Runnable() {
			public void run() {
				setUnpostRefreshing();
			}
		});
	}
	
	/**
	 * Locks the parent, then uses PULL_UP_STATE so only the header listener fires; margin 0 shows
	 * the whole header at the top.
	 */
	void setUnpostRefreshing() {
		if (mCommonPullRefreshView != null) {
			mCommonPullRefreshView.lock();
		}
		mPullState = PullState.PULL_UP_STATE;
		setHeaderState(State.REFRESHING);
		setFooterState(State.REFRESHING);
		scrollTo(0, 0);
		setHeaderMargin(0);
	}
	
	/**
	 * Set the footer view to refresh state.
	 */
	public void setFooterRefreshing() {
		if (mCommonPullRefreshView != null) {
			mCommonPullRefreshView.lock();
		}
		// PULL_DOWN_STATE makes the footer REFRESHING transition notify the footer listener only;
		// the header is left untouched.
		mPullState = PullState.PULL_DOWN_STATE;
		setFooterState(State.REFRESHING);
	}
	
	/**
	 * This method should be called by application when the data retrieved
	 * finished to refresh data.
	 */
	public void onRefreshComplete() {
		// Resets both views; each reset unlocks the parent. A footer hidden by setRefreshing stays
		// hidden until hiddenFooter(false).
		mHeaderState = State.PULL_TO_REFRESH;
		resetHeader();
		resetFooter();
	}
	
	/**
	 * Set the header pull to refresh text.
	 * 
	 * @param headerPullToRefreshText
	 */
	public void setHeaderTextPullToRefresh(String headerPullToRefreshText) {
		// The text is shown at once only if the header is in the matching state; otherwise it is
		// used on the next transition to that state, and the other header text setters below work
		// the same way.
		mHeaderPullToRefreshText = headerPullToRefreshText;
		if (mHeaderState == State.PULL_TO_REFRESH) {
			this.mHeaderTipsTextView.setText(headerPullToRefreshText);
		}
	}
	
	/**
	 * Set the header release to refresh text.
	 * 
	 * @param headerReleaseToRefreshText
	 */
	public void setHeaderTextReleaseToRefresh(String headerReleaseToRefreshText) {
		mHeaderReleaseToRefreshText = headerReleaseToRefreshText;
		if (mHeaderState == State.RELEASE_TO_REFRESH) {
			this.mHeaderTipsTextView.setText(headerReleaseToRefreshText);
		}
	}
	
	/**
	 * Set the header refreshing text.
	 * 
	 * @param headerRefreshingText
	 */
	public void setHeaderTextRefreshing(String headerRefreshingText) {
		mHeaderRefreshingText = headerRefreshingText;
		if (mHeaderState == State.REFRESHING) {
			this.mHeaderTipsTextView.setText(headerRefreshingText);
		}
	}
	
	/**
	 * Set the header last updated text.
	 * 
	 * @param headerUpdatedText
	 */
	public void setHeaderLastUpdatedText(String headerUpdatedText) {
		mUpdatedText = headerUpdatedText;
		// Also reapplied on every PULL_TO_REFRESH transition; the view itself was set GONE in
		// addHeaderView.
		this.mHeaderUpdatedTextView.setText(headerUpdatedText);
	}
	
	/**
	 * Set the footer refreshing text.
	 * 
	 * @param refreshingText
	 */
	public void setFooterTextRefreshing(String refreshingText) {
		mFooterRefreshingText = refreshingText;
		if (mFooterState == State.REFRESHING) {
			this.mFooterTipsTextView.setText(refreshingText);
		}
	}
	
	private void init() {
		
		if (mTypedArray != null) {
			// Index 0 of the styleable: whether the footer is built, default true.
			mIsNeedFooter = mTypedArray.getBoolean(0, true);
		}
		else {
			mIsNeedFooter = true;
		}
		
		if (mTypedArray != null) {
			// Index 1: whether the footer divider is shown, default false.
			mIsNeedFooterDivide = mTypedArray.getBoolean(1, false);
		}
		else {
			mIsNeedFooterDivide = false;
		}
		
		// The header is always added; the footer only when wanted.
		addHeaderView();
		
		if (mIsNeedFooter) {
			addFooterView();
		}
		
		// Runs after the views exist because the state setters touch them; PULL_TO_REFRESH
		// notifies no listener.
		setHeaderState(State.PULL_TO_REFRESH);
		setFooterState(State.PULL_TO_REFRESH);
		mPullState = PullState.PULL_UP_STATE;
		
		// Goes to super because this class's own setOnItemClickListener only stores the listener.
		super.setOnItemClickListener(new CustomerOnItemClickListener());
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Calls super because this class's setOnScrollListener only stores the caller's listener;
		// the list itself must receive scroll events.
		super.setOnScrollListener(this);
		if (this.getParent() instanceof CommonPullRefreshView) {
			mCommonPullRefreshView = (CommonPullRefreshView)this.getParent();
			mCommonPullRefreshView.addOnRefreshStateChangedListener(this);
		}
	}
	
	/*
	 * add a head view instance
	 */
	private void addHeaderView() {
		// Inflated without a root; measureView supplies MATCH_PARENT by WRAP_CONTENT params when
		// none are set.
		mHeaderContainer = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.common_pull_down_list_view_head, null);
		
		mHeaderLayout = (RelativeLayout)mHeaderContainer.findViewById(R.id.head_layout);
		mHeaderTipsTextView = (TextView)mHeaderLayout.findViewById(R.id.common_pull_down_list_view_head_tips_text_view);
		mHeaderUpdatedTextView = (TextView)mHeaderLayout.findViewById(R.id.common_pull_down_list_view_head_last_updated_text_view);
		mHeaderArrowImageView = (ImageView)mHeaderLayout.findViewById(R.id.common_pull_down_list_view_head_arrow_image_view);
		mHeaderProgressView = (CommonProcessBar)mHeaderLayout.findViewById(R.id.common_pull_down_list_view_head_progress_bar);

		this.mHeaderUpdatedTextView.setVisibility(GONE);
		
		mHeaderPullToRefreshText = getContext().getString(R.string.common_pull_down_list_view_refresh_pull_label);
		mHeaderReleaseToRefreshText = getContext().getString(R.string.common_pull_down_list_view_release_label);
		mHeaderRefreshingText = getContext().getString(R.string.common_pull_down_list_view_refreshing_label);
		mUpdatedText = getContext().getString(R.string.common_pull_down_list_view_last_refresh_date_time_label, "2012-10-29 10:14:05");
		
		// The arrow is hidden here and is not shown again by this class.
		mHeaderArrowImageView.setVisibility(View.INVISIBLE);
		
		this.addHeaderView(mHeaderContainer);
		// Measured before any layout pass so the height is known now. Example: an 80-pixel header
		// gets a top margin of -80, placing it above the visible area.
		measureView(mHeaderContainer);
		mMeasuredHeaderHeight = mHeaderContainer.getMeasuredHeight();
		setHeaderMargin(-mMeasuredHeaderHeight);
		
	}
	
	/*
	 * add a foot view instance
	 */
	private void addFooterView() {
		mFooterContainer = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.common_pull_down_list_view_foot, null);
		
		mFooterMoreButton = (TextView) mFooterContainer.findViewById(R.id.common_pull_down_list_view_foot_get_more_btn);
		// The "more" button starts a footer load by hand, the same path used when scrolling
		// reaches the end.
		mFooterMoreButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				setFooterRefreshing();
			}
		});
		mFooterLoadingLayout = (LinearLayout) mFooterContainer.findViewById(R.id.common_pull_down_list_view_foot_loading_layout);
	    mFooterTipsTextView = (TextView)mFooterContainer.findViewById(R.id.common_pull_down_list_view_foot_tips_textView);
	    mFooterDivideTextView = (TextView)mFooterContainer.findViewById(R.id.common_pull_down_list_view_foot_divide);
	    mFooterProgressView = (CommonProcessBar)mFooterContainer.findViewById(R.id.common_pull_down_list_view_foot_progress_bar);
	    
		mFooterRefreshingText = getContext().getString(R.string.common_pull_down_list_view_refreshing_label);
	    if (mIsNeedFooterDivide) {
	    	mFooterDivideTextView.setVisibility(View.VISIBLE);
	    }
	    else {
	    	mFooterDivideTextView.setVisibility(View.GONE);
	    }
		addFooterView(mFooterContainer);
	}
	
	/**
	 * Moves the inner RelativeLayout by its top margin: 0 shows the header fully,
	 * -mMeasuredHeaderHeight hides it. The cast relies on the LinearLayout container giving
	 * margin-aware params.
	 */
	private void setHeaderMargin(int padding) {
		ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) this.mHeaderLayout.getLayoutParams();
		mlp.setMargins(0, padding, 0, 0);
		this.mHeaderLayout.setLayoutParams(mlp);
		this.invalidate();
	}

	@Override
	protected void layoutChildren() {
		// While the parent reports a refresh, row layout is skipped so rows keep their positions.
		if (!mIsRefreshing) {
			super.layoutChildren();
		}
	}
	
	/**
	 * Header back to idle and hidden, parent unlocked, then relayout so the margin change takes
	 * effect.
	 */
	private void resetHeader() {
		setHeaderState(State.PULL_TO_REFRESH);
		setHeaderMargin(-mMeasuredHeaderHeight);

		if (mCommonPullRefreshView != null) {
			mCommonPullRefreshView.unlock();
		}
		requestLayout();
		this.invalidate();
	}
	
	private void resetFooter() {
		if (mCommonPullRefreshView != null) {
			mCommonPullRefreshView.unlock();
		}
		setFooterState(State.PULL_TO_REFRESH);
		requestLayout();
		this.invalidate();
	}
	
	/**
	 * Called by both header and footer REFRESHING, so either transition starts the header progress
	 * and, if the footer exists, its loading row.
	 */
	private void setUiRefreshing() {
		mHeaderProgressView.setVisibility(View.VISIBLE);
		mHeaderProgressView.startView();
		mHeaderTipsTextView.setText(mHeaderRefreshingText);
		if (mIsNeedFooter) {
			mFooterMoreButton.setVisibility(View.INVISIBLE);
			mFooterLoadingLayout.setVisibility(View.VISIBLE);
			mFooterProgressView.startView();
			mFooterTipsTextView.setText(mFooterRefreshingText);
		}
	}
	
	/**
	 * Stores the state before updating the UI, so a listener called from the REFRESHING branch
	 * already sees the header as refreshing.
	 */
	private void setHeaderState(State state) {
		mHeaderState = state;
		switch (state) {
			case PULL_TO_REFRESH:
				mHeaderProgressView.stopView();
				mHeaderTipsTextView.setText(mHeaderPullToRefreshText);
				mHeaderUpdatedTextView.setText(mUpdatedText);
				break;
			case RELEASE_TO_REFRESH:
				mHeaderTipsTextView.setText(mHeaderReleaseToRefreshText);
				break;
			case REFRESHING: 
				setUiRefreshing();
				if ((mOnHeaderRefreshListener != null) && (mPullState == PullState.PULL_UP_STATE)) {
					mOnHeaderRefreshListener.onRefresh();
				}
				break;
		}
	}
	
	private void setFooterState(State state) {
		// With no footer the call is ignored and mFooterState keeps its previous value.
		if (mIsNeedFooter) {
			mFooterState = state;
			switch (state) {
				case PULL_TO_REFRESH:
					mFooterMoreButton.setVisibility(View.VISIBLE);
					mFooterLoadingLayout.setVisibility(View.INVISIBLE);
					mFooterProgressView.stopView();
					
					break;
				case RELEASE_TO_REFRESH:
					mFooterMoreButton.setVisibility(View.VISIBLE);
					mFooterLoadingLayout.setVisibility(View.INVISIBLE);
					break;
				case REFRESHING: 
					setUiRefreshing();
					if ((mOnFooterRefreshListener != null) && (mPullState == PullState.PULL_DOWN_STATE)) {
						mOnFooterRefreshListener.onRefresh();
					}
					break;
			}
		}
	}
	
	public void setRefreshingStateChanged(boolean isRefreshingChanged) {
		if (mOnRefreshStateChangedListener != null) {
			mOnRefreshStateChangedListener.onRefreshStateChangedListener(isRefreshingChanged);
		}
	}
	
	/**
	 * Measures a view not yet laid out: height is exact when params give a positive size,
	 * otherwise unconstrained so the view reports its natural height.
	 */
	private void measureView(View child) {
		ViewGroup.LayoutParams p = child.getLayoutParams();
		if (p == null) {
			p = new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
		}

		// A parent spec of 0 means UNSPECIFIED with size 0, so width is unconstrained unless
		// p.width is a fixed size, which becomes EXACTLY that size.
		int childWidthSpec = ViewGroup.getChildMeasureSpec(0, 0, p.width);
		int lpHeight = p.height;
		int childHeightSpec;
		if (lpHeight > 0) {
			childHeightSpec = MeasureSpec.makeMeasureSpec(lpHeight, MeasureSpec.EXACTLY);
		}
		else {
			childHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		}
		child.measure(childWidthSpec, childHeightSpec);
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent e) {
		Log.v(LOG_TAG, "dispatchTouchEvent START");
		// Raw screen Y, so moving the header or list does not shift the reference point.
		final int y = (int) e.getRawY();
		switch (e.getAction()) {
			case MotionEvent.ACTION_DOWN: {
				Log.v(LOG_TAG, "dispatchTouchEvent MotionEvent.ACTION_DOWN");
				mLasetMotionY = (int) e.getRawY();
				break;
			}
			case MotionEvent.ACTION_UP: {
				Log.v(LOG_TAG, "dispatchTouchEvent MotionEvent.ACTION_UP");
				View child = this.getChildAt(0);
				// A release is forwarded only while the parent reports a refresh, so a normal tap
				// or scroll never reaches processTouchActionUp.
				if ((mCommonPullRefreshView != null) && (child != null) && (mIsRefreshing)) {
					Log.v(LOG_TAG, "dispatchTouchEvent processTouchActionUp");
					mCommonPullRefreshView.processTouchActionUp();
				}
				break;
			}
			case MotionEvent.ACTION_MOVE: {
				Log.v(LOG_TAG, "dispatchTouchEvent MotionEvent.ACTION_MOVE");
				// Positive means the finger moved down: last Y 300, now 340 gives 40.
				int deltaY = y - mLasetMotionY;
				View child = this.getChildAt(0);

				Log.v(LOG_TAG, "dispatchTouchEvent deltaY " + deltaY);
				Log.v(LOG_TAG, "dispatchTouchEvent mIsRefreshing " + mIsRefreshing);
				Log.v(LOG_TAG, "dispatchTouchEvent getFirstVisiblePosition() " + this.getFirstVisiblePosition());
				// Forwards a downward move when the first row sits exactly at the top, which
				// starts a pull; or a non-downward move while the parent is refreshing, so the
				// header can be pushed back. Example: first position 0, top 0, deltaY 40 is
				// forwarded; deltaY -20 is forwarded only while mIsRefreshing.
				if ((mCommonPullRefreshView != null) && (child != null) && ((this.getFirstVisiblePosition() == 0 && child.getTop() == 0 && deltaY > 0) || (deltaY <= 0 && mIsRefreshing))) {
					Log.v(LOG_TAG, "dispatchTouchEvent processTouchActionMove");
					mCommonPullRefreshView.processTouchActionMove(e, deltaY, true);
					mLasetMotionY = y;
				}
				
				// Updated on every move so each deltaY covers only one event.
				mLasetMotionY = y;
				break;
			}
			case MotionEvent.ACTION_CANCEL: {
				Log.v(LOG_TAG, "onTouchEvent MotionEvent.ACTION_CANCEL");
				break;
			}
		}
		// Always passed on, so the list still scrolls and handles clicks.
		return super.dispatchTouchEvent(e);
	}
	
	/**
	 * Cleared by item clicks; the next scroll change then re-hides the header once unless it is
	 * refreshing.
	 */
	private boolean mHasResetHeader;
	
	@Override 
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (!mHasResetHeader) {
			if (mMeasuredHeaderHeight > 0 && mHeaderState != State.REFRESHING) {
				setHeaderMargin(-mMeasuredHeaderHeight);
			}
			mHasResetHeader = true;
		}
	}
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Starts a footer load when the last item is visible and the list is scrolled from the
		// top. Example: first 10, visible 5, total 15 gives 15 == 15 and triggers; first 0 does
		// not.
		if ((mIsNeedFooter) && (firstVisibleItem + visibleItemCount == totalItemCount) && (firstVisibleItem != 0) && (!isRefreshing())) {
			setFooterRefreshing();
		}
		if (mOnScrollListener != null) {
			mOnScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		}
	}
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		switch (scrollState) {
			case SCROLL_STATE_FLING:
				Log.v(LOG_TAG, "setState(true)");
				onScrollingState(true);
				break;
			case SCROLL_STATE_IDLE:
				Log.v(LOG_TAG, "setState(false)");
				// The same end-of-list check when scrolling stops, using the child count as the
				// visible count.
				if ((mIsNeedFooter) && (!isRefreshing()) && (getFirstVisiblePosition() + getChildCount() == getCount())) {
					setFooterRefreshing();
				}
				onScrollingState(false);
				// Images are loaded only when scrolling stops, for the rows then visible.
				loadingUserImageView(view);
				break;
			case SCROLL_STATE_TOUCH_SCROLL:
				Log.v(LOG_TAG, "setState(true)");
				onScrollingState(true);
				break;
		}
		if (mOnScrollListener != null) {
			mOnScrollListener.onScrollStateChanged(view, scrollState);
		}
	}
	
	private void onScrollingState(boolean isScrolling) {
		if (mOnScrollingStateListener != null) {
			mOnScrollingStateListener.OnScrolling(isScrolling);
		}
	}
	
	/**
	 * For each visible row tagged with an ImageViewLoadingCache, each image view with a tag is
	 * loaded: an ImageInfo tag passes its local path and URL, any other tag passes its string as
	 * the path with no URL.
	 */
	private void loadingUserImageView(AbsListView view) {
		int count = view.getChildCount();
		for (int i = 0; i < count; i++) {
			if (view.getChildAt(i).getTag() instanceof ImageViewLoadingCache) {
				ImageViewLoadingCache viewCache = (ImageViewLoadingCache) view
						.getChildAt(i).getTag();
				if (viewCache != null) {
					for (int j = 0; j < viewCache.getImageViewCount(); j++) {
						ImageView imageView = viewCache.getImageView(j);
						if (imageView.getTag() != null) {
							if (imageView.getTag() instanceof ImageInfo) {
								ImageInfo info = (ImageInfo) imageView.getTag();
								AsyncImageLoader.getInstance().loadingImage(
										imageView, info.getLocalPath(),
										info.getImageUrl());
							}
							else
								AsyncImageLoader.getInstance().loadingImage(
										imageView, imageView.getTag()
												.toString(), null);
						}
					}
				}
			}
		}
	}

	
	@Override
	public void onRefreshStateChanged(boolean isRefreshingChanged) {
		Log.v(LOG_TAG, "onRefreshStateChanged mIsRefreshing " + mIsRefreshing);
		// Called by the parent; this flag gates layoutChildren and the touch forwarding in
		// dispatchTouchEvent.
		mIsRefreshing = isRefreshingChanged;
	}

	/**
	 * Notified when the header enters REFRESHING while mPullState is PULL_UP_STATE.
	 */
	public static interface OnHeaderRefreshListener {
		public void onRefresh();
	}
	
	/**
	 * Notified when the footer enters REFRESHING while mPullState is PULL_DOWN_STATE.
	 */
	public static interface OnFooterRefreshListener {
		public void onRefresh();
	}
	
	/**
	 * Told true during touch scrolls and flings, false when scrolling stops.
	 */
	public static interface OnScrollingStateListener {
		public void OnScrolling(boolean isScrolling);
	}
	
	/**
	 * Notified through setRefreshingStateChanged.
	 */
	public static interface OnRefreshStateChangedListener {
		public void onRefreshStateChangedListener(boolean isRefreshingChanged);
	}

	/**
	 * On a layout pass, takes the header's real height when positive, re-hides it unless
	 * refreshing, and always unregisters itself so it runs at most once.
	 */
	private class CustomerOnGlobalLayoutListener implements
			ViewTreeObserver.OnGlobalLayoutListener {
		@Override
		public void onGlobalLayout() {
			final int initialHeaderHeight = mHeaderLayout.getHeight();
			if (initialHeaderHeight > 0) {
				mMeasuredHeaderHeight = initialHeaderHeight;
				if (mMeasuredHeaderHeight > 0
						&& mHeaderState != State.REFRESHING) {
					setHeaderMargin(-mMeasuredHeaderHeight);
					requestLayout();
					mHeaderContainer.setVisibility(View.VISIBLE);
				}
			}
			getViewTreeObserver().removeGlobalOnLayoutListener(this);
		}
	}
	
	/**
	 * Clears mHasResetHeader before forwarding the click to the stored listener.
	 */
	private class CustomerOnItemClickListener implements OnItemClickListener {
	
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view,
				int position, long id) {
			mHasResetHeader = false;
			if (mOnItemClickListener != null) {
				mOnItemClickListener.onItemClick(adapterView, view, position,
						id);
			}
		}
	}

	/**
	 * A row tag that lists image view ids; loadingUserImageView walks these ids, and views are
	 * looked up and cached on first use.
	 */
	public static class ImageViewLoadingCache {

		private int[] mImageId;

		private ImageView[] mImageView;

		private View mBaseView;

		// 用于确定是否是同一个view
		private String mId;

		public ImageViewLoadingCache(View baseView, int[] imageId, String id) {
			mBaseView = baseView;
			mImageId = imageId;
			mId = id;
			// With null ids the array stays null and getImageViewCount returns 0.
			if (mImageId != null)
				mImageView = new ImageView[mImageId.length];
		}

		public void setUniqueId(String id) {
			mId = id;
		}

		/**
		 * Null and empty ids count as equal: mId "" with id null gives true; otherwise the strings
		 * must match exactly.
		 */
		public boolean isEquals(String id) {
			boolean flag = false;
			if (StringUtils.isNullOrEmpty(mId)) {
				if (StringUtils.isNullOrEmpty(id))
					flag = true;
			}
			else {
				if (mId.equals(id))
					flag = true;
			}
			return flag;
		}

		public int getImageViewCount() {
			return mImageId == null ? 0 : mImageId.length;
		}

		/**
		 * Returns null when there are no ids; an index outside the id array throws
		 * ArrayIndexOutOfBoundsException.
		 */
		public ImageView getImageView(int index) {
			ImageView mImage = null;
			if (mImageId != null && mImageId.length != 0) {
				if (mImageView[index] == null) {
					mBaseView.findViewById(mImageId[index]);
					mImageView[index] = ((ImageView) mBaseView
							.findViewById(mImageId[index]));
				}
				mImage = mImageView[index];
			}
			return mImage;
		}
	}

	/**
	 * Image view tag read by loadingUserImageView, giving both a local path and a URL to
	 * AsyncImageLoader.
	 */
	public static class ImageInfo {

		private String mImageUrl;

		private String mLocalPath;

		public String getLocalPath() {
			return mLocalPath;
		}

		public void setLocalPath(String localPath) {
			this.mLocalPath = localPath;
		}

		public String getImageUrl() {
			return mImageUrl;
		}

		public void setImageUrl(String imageUrl) {
			this.mImageUrl = imageUrl;
		}
	}
}
