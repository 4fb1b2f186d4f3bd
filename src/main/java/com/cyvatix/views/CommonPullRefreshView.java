/*
 * Turns a vertical LinearLayout into a pull-down-to-refresh container, with an inflated header
 * above a child AdapterView or ScrollView. Touches are taken from the content only when it is
 * scrolled to its top and the finger has moved down more than 20 pixels. Each move then changes a
 * virtual header top margin and scrolls the layout by the same amount, while the header text and a
 * rotating arrow follow that margin. On release the margin is animated back through the Scroller
 * in computeScroll, or, when the header is fully shown, the view enters the refreshing state and
 * calls the header refresh listener. The caller then ends the refresh with
 * onHeaderRefreshComplete, which also clears the lock that blocks touch handling.
 */
package com.cyvatix.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Scroller;
import android.widget.TextView;

import com.cyvatix.R;

import java.util.ArrayList;
import java.util.List;

public class CommonPullRefreshView extends LinearLayout {

    private static final String LOG_TAG = CommonPullRefreshView.class.getSimpleName();

    // -----------------------------------
    // headerView refresh status
    // -----------------------------------
    /**
     * pull state, pulling view head or pushing foot.
     */
    private static final int PULL_UP_STATE = 0;
    /**
     * PULL_UP_STATE and PULL_DOWN_STATE are the values of mPullState; the refresh status constants
     * below are kept in mHeaderState and mFooterState.
     */
    private static final int PULL_DOWN_STATE = 1;

    /**
     * refresh status: pull to refresh
     * release to refresh
     * refreshing
     * note:when is header view ,is refresh.when is footer view ,is load more.
     */
    private static final int PULL_TO_REFRESH = 2;
    private static final int RELEASE_TO_REFRESH = 3;
    private static final int REFRESHING = 4;

    private int mHeaderState;
    private int mFooterState;
    /**
     * Set by isRefreshViewScroll from the drag direction, or forced to PULL_DOWN_STATE by
     * processTouchActionMove; only PULL_DOWN_STATE moves the header here.
     */
    private int mPullState;

    private Context mContext;
    private TypedArray mTypedArray;

    private LayoutInflater mInflater;
    private View mHeaderView;
    private TextView mHeaderTextView;
    private TextView mHeaderUpdateTextView;
    private TextView mFooterTextView;

    private Button mFooterImageView;
    private ImageView mHeaderImageView;

    private CommonProcessBar mFooterProgressBar;
    private CommonProcessBar mHeaderProgressBar;

    private int mHeaderViewHeight;
    /**
     * Virtual top margin of the header: -mHeaderViewHeight means fully hidden, 0 means fully
     * shown, and a positive value means pulled past its full height. The layout is scrolled to
     * match instead of changing real layout params.
     */
    private int mHeaderMargin;

    private AdapterView<?> mAdapterView;
    private ScrollView mScrollView;

    private RotateAnimation mFlipAnimation;
    private RotateAnimation mReverseFlipAnimation;

    private OnHeaderRefreshListener mOnHeaderRefreshListener;


    //----------------------------------
    //headerView rotate
    //----------------------------------
    /**
     * record the angle to rotate an ImageView.
     * @see #rotateArrowImage(int)
     */
    private int mRotateFromDegrees;

    private VelocityTracker mVelocityTracker;
    private final static int SNAP_VELOCITY = 600;
    private static final int ROTATE_ARROW_ANIMATION_DURATION = 50;

    /**
     * lock Header or Footer refresh header.
     */
    private boolean mLock;

    /**
     * whether a touch move is in progress.
     */
    private boolean mIsMoving = false;

    /**
     * whether allow pull to refresh.
     */
    private boolean mIsAllowRefresh;
    /**
     * Created lazily by addOnRefreshStateChangedListener, so it stays null until a listener is
     * added.
     */
    private List<OnRefreshStateChangedListener> mOnRefreshStateChangedListener;

    public CommonPullRefreshView(Context context)
    {
        super(context);
        mContext = context;
        init();
    }

    public CommonPullRefreshView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        mContext = context;
        mTypedArray = context.obtainStyledAttributes(attrs,
                R.styleable.CommonPullRefreshView);
        init();
        // Recycled right after init because init is the only code that reads the attributes.
        mTypedArray.recycle();
    }

    private Scroller mScroller;

    private void init()
    {
        if (mTypedArray != null)
        {
            // Attribute index 0 of the styleable decides whether pulling may refresh; it defaults
            // to true, as it does when no attributes were given.
            mIsAllowRefresh = mTypedArray.getBoolean(0, true);
        }
        else
        {
            mIsAllowRefresh = true;
        }

        mScroller = new Scroller(mContext);

        mFlipAnimation = new RotateAnimation(0, -180,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f);

        mFlipAnimation.setInterpolator(new LinearInterpolator());
        mFlipAnimation.setDuration(250);
        mFlipAnimation.setFillAfter(true);

        mReverseFlipAnimation = new RotateAnimation(-180, 0,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f);

        mReverseFlipAnimation.setInterpolator(new LinearInterpolator());
        mReverseFlipAnimation.setDuration(250);
        mReverseFlipAnimation.setFillAfter(true);

        mInflater = LayoutInflater.from(getContext());

        // The header is added during construction, so it becomes child 0 ahead of any children
        // inflated from XML.
        addHeaderView();

        if (mIsAllowRefresh)
        {
            mHeaderView.setVisibility(View.VISIBLE);
        }
        else
        {
            mHeaderView.setVisibility(View.GONE);
        }
    }

    private void addHeaderView()
    {
        mHeaderView = mInflater.inflate(R.layout.common_pull_down_list_view_head, this, false);

        mHeaderImageView = (ImageView) mHeaderView.findViewById(R.id.common_pull_down_list_view_head_arrow_image_view);
        mHeaderTextView = (TextView) mHeaderView.findViewById(R.id.common_pull_down_list_view_head_tips_text_view);
        mHeaderUpdateTextView = (TextView) mHeaderView.findViewById(R.id.common_pull_down_list_view_head_last_updated_text_view);
        mHeaderProgressBar = (CommonProcessBar) mHeaderView.findViewById(R.id.common_pull_down_list_view_head_progress_bar);

        mHeaderUpdateTextView.setText(getContext().getString(R.string.common_pull_down_list_view_last_refresh_date_time_label, "2012-10-29 10:14:05"));
        mHeaderUpdateTextView.setVisibility(View.GONE);

        // Measured here because the height is needed for the hiding margin before any layout pass
        // has run.
        measureView(mHeaderView);
        mHeaderViewHeight = mHeaderView.getMeasuredHeight();

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, mHeaderViewHeight);
        // A negative top margin equal to the header height keeps the header just above the visible
        // area until the layout is scrolled.
        lp.topMargin = -(mHeaderViewHeight);

        mHeaderMargin = - (mHeaderViewHeight);

        addView(mHeaderView, lp);
    }

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();
        // Runs after the XML children are added, so the header plus at least one content child
        // must exist.
        initContentAdapterView();
    }

    private void initContentAdapterView()
    {
        int viewCount = getChildCount();
        // At least two children are needed: the header added in init and the content view.
        if (viewCount < 2)
        {
            throw new IllegalArgumentException(
                    "this layout must contain 3 child views,and AdapterView or ScrollView must in the second position!");
        }

        // Every child is checked, so if several match, the last AdapterView and the last
        // ScrollView found are the ones kept.
        for (int index = 0; index < viewCount; ++index)
        {
            View view = getChildAt(index);
            if (view instanceof AdapterView<?>)
            {
                mAdapterView = (AdapterView<?>) view;
            }
            if (view instanceof ScrollView)
            {
                mScrollView = (ScrollView) view;
            }
        }

        if (mAdapterView == null && mScrollView == null)
        {
            throw new IllegalArgumentException(
                    "must contain a AdapterView or ScrollView in this layout!");
        }
    }

    /**
     * Measures a view that is not laid out yet; its height is unbounded unless the layout params
     * give a positive fixed height, so a wrap-content header reports its natural height.
     */
    private void measureView(View child)
    {
        ViewGroup.LayoutParams p = child.getLayoutParams();
        if (p == null)
        {
            p = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        int childWidthSpec = ViewGroup.getChildMeasureSpec(0, 0, p.width);
        int lpHeight = p.height;
        int childHeightSpec;
        if (lpHeight > 0)
        {
            childHeightSpec = MeasureSpec.makeMeasureSpec(lpHeight,
                    MeasureSpec.EXACTLY);
        }
        else
        {
            childHeightSpec = MeasureSpec.makeMeasureSpec(0,
                    MeasureSpec.UNSPECIFIED);
        }
        child.measure(childWidthSpec, childHeightSpec);
    }

    private int mLastMotionY;

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event)
    {
        Log.v(LOG_TAG, "onInterceptTouchEvent START");
        // Raw screen coordinates are used, so they do not shift when this layout scrolls its own
        // content.
        final int y = (int) event.getRawY();
        switch (event.getAction())
        {
        case MotionEvent.ACTION_DOWN:
        {

            Log.v(LOG_TAG, "onInterceptTouchEvent MotionEvent.ACTION_DOWN");
            if (mVelocityTracker == null)
            {
                mVelocityTracker = VelocityTracker.obtain();
                mVelocityTracker.addMovement(event);
                Log.i(LOG_TAG,
                        "velocityX,SNAP_VELOCITY:"
                                + mVelocityTracker.getXVelocity()
                                + " " + SNAP_VELOCITY);
            }
            // mLastMotionY is not updated on MOVE in this method, so the 20-pixel test below
            // measures from the DOWN point.
            mLastMotionY = y;

            break;
        }

        case MotionEvent.ACTION_UP:
        {
            Log.v(LOG_TAG, "onInterceptTouchEvent MotionEvent.ACTION_UP");
            break;
        }

        case MotionEvent.ACTION_MOVE:
        {
            Log.v(LOG_TAG, "onInterceptTouchEvent MotionEvent.ACTION_MOVE");
            int deltaY = y - mLastMotionY;

            Log.v(LOG_TAG, "onInterceptTouchEvent deltaY" + deltaY);

            // Returning true takes the gesture away from the content child, and later events go to
            // onTouchEvent.
            if (deltaY > 20 && !mLock && isRefreshViewScroll(deltaY))
            {
                return true;
            }

            break;
        }
        }
        return super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        Log.v(LOG_TAG, "onTouchEvent START");
        // While locked, all touches are consumed and do nothing, so the content cannot be dragged
        // during a refresh.
        if (mLock)
        {
            return true;
        }

        final int y = (int) event.getRawY();
        switch (event.getAction())
        {
        case MotionEvent.ACTION_DOWN:
        {
            Log.v(LOG_TAG, "onTouchEvent MotionEvent.ACTION_DOWN");
            if (mVelocityTracker == null)
            {
                mVelocityTracker = VelocityTracker.obtain();
                mVelocityTracker.addMovement(event);
                Log.i(LOG_TAG,
                        "velocityX,SNAP_VELOCITY:"
                                + mVelocityTracker.getXVelocity()
                                + " " + SNAP_VELOCITY);
            }
            mLastMotionY = y;
            break;
        }

        case MotionEvent.ACTION_UP:
        {
            Log.v(LOG_TAG, "onTouchEvent MotionEvent.ACTION_UP");
            // here have not break,do ACTION_CANCEL operation.
        }
        // UP falls through to here, so a release and a cancel both end the drag the same way.
        case MotionEvent.ACTION_CANCEL:
        {
            Log.v(LOG_TAG, "onTouchEvent MotionEvent.ACTION_CANCEL");
            processTouchActionUp();
            break;
        }

        case MotionEvent.ACTION_MOVE:
        {
            Log.v(LOG_TAG, "onTouchEvent MotionEvent.ACTION_MOVE");
            int deltaY = y - mLastMotionY;
            processTouchActionMove(event, deltaY, false);
            // Updated on each move, so every later delta is the step since the previous event and
            // not since DOWN.
            mLastMotionY = y;
            break;
        }
        }

        return super.onTouchEvent(event);
    }

    @Override
    public void computeScroll()
    {
        // While the scroller runs, its current value is a header margin, converted here to the
        // matching scroll offset.
        if (mScroller.computeScrollOffset())
        {
            // Example: with a header 100 high and current value -40, the layout scrolls to y -60,
            // which shows 60 pixels of header.
            scrollTo(0, -(mScroller.getCurrY() + mHeaderViewHeight));
            postInvalidate();
        }
    }

    /**
     *
     * @param isForcePullDown whether invoke by user scroll or auto scroll.
     */
    void processTouchActionMove(MotionEvent event, int deltaY, boolean isForcePullDown)
    {

        if (!mLock)
        {
            if (isForcePullDown)
            {
                mPullState = PULL_DOWN_STATE;
            }

            if (mVelocityTracker == null)
            {
                mVelocityTracker = VelocityTracker.obtain();
                mVelocityTracker.addMovement(event);
                Log.i(LOG_TAG,
                        "velocityX,SNAP_VELOCITY:"
                                + mVelocityTracker.getXVelocity()
                                + " " + SNAP_VELOCITY);
            }

            mIsMoving = true;

            if (mPullState == PULL_DOWN_STATE)
            {
                // The header moves only when it is already partly shown or the finger moves down,
                // so an upward drag with the header hidden does nothing.
                if (mHeaderMargin > -mHeaderViewHeight
                        || (deltaY > 0) )
                {
                    if (mVelocityTracker != null)
                    {
                        mVelocityTracker.addMovement(event);
                        mVelocityTracker.computeCurrentVelocity(1000);
                    }

                    onRefreshStateChanged(true);

                    Log.v(LOG_TAG,
                            " pull down");
                    headerPrepareToRefresh(deltaY);

                }
            }

            // Once a forced drag has pushed the header back to fully hidden, listeners are told
            // that refreshing stopped.
            if (isForcePullDown && mHeaderMargin == -mHeaderViewHeight)
            {
                onRefreshStateChanged(false);
            }
        }
    }

    /**
     * Ends a drag. It either starts a refresh when the header is fully shown (margin at least 0)
     * or animates it back to hidden.
     */
    void processTouchActionUp()
    {
        if (!mLock)
        {
            int margin = mHeaderMargin;
            // If the arrow animation is still running, the snap is skipped here; the animation's
            // end callback does it, because resetTouchStatus below clears mIsMoving.
            if (mPullState == PULL_DOWN_STATE && mIsAnimationStop)
            {
                Log.v(LOG_TAG,
                        "onTouchEvent MotionEvent.ACTION_CANCEL reset header");
                if (margin >= 0)
                {
                    headerRefreshing();
                }
                else
                {
                    setHeaderTopMargin(-mHeaderViewHeight);
                }
            }
            resetTouchStatus();
        }
    }

    void processTouchComplete()
    {
        // Puts the scroll back to 0 at once without animating the margin, so mHeaderMargin keeps
        // whatever value it had.
        scrollTo(0, 0);
        resetTouchStatus();
    }

    /**
     * Clears the drag state: listeners hear false, the velocity tracker is recycled and nulled so
     * the next DOWN obtains a new one, and the header state returns to PULL_TO_REFRESH.
     */
    private void resetTouchStatus()
    {
        onRefreshStateChanged(false);

        if (mVelocityTracker != null)
        {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }

        mHeaderState = PULL_TO_REFRESH;
        mIsMoving = false;
    }

    /**
     * False while the arrow rotation is running. processTouchActionUp uses it to leave the
     * snap-back to onAnimationEnd.
     */
    private boolean mIsAnimationStop = true;
    /**
     * judge AdapterView or ScrollView can scroll when user pull it move the line in this duration.
     * @param deltaY > 0 user pull down, < 0 user pull up.
     */
    private boolean isRefreshViewScroll(int deltaY)
    {
        // No new drag is started while a header or footer refresh is running.
        if (mHeaderState == REFRESHING || mFooterState == REFRESHING)
        {
            return false;
        }

        if (mAdapterView != null)
        {
            if (deltaY > 0)
            {
                // pull down
                View child = mAdapterView.getChildAt(0);
                if (child == null)
                {
                    return false;
                }

                // The list counts as at its top when the first item is position 0 and its top is
                // at 0.
                if (mAdapterView.getFirstVisiblePosition() == 0
                        && child.getTop() == 0)
                {
                    mPullState = PULL_DOWN_STATE;
                    return true;
                }
                int top = child.getTop();
                int padding = mAdapterView.getPaddingTop();
                // This also accepts a list with top padding: for example, padding 10 and a first
                // child top of 4 gives a difference of 6, which is within the 8-pixel tolerance.
                if (mAdapterView.getFirstVisiblePosition() == 0
                        && Math.abs(top - padding) <= 8)
                {
                    mPullState = PULL_DOWN_STATE;
                    return true;
                }
            }
            else if (deltaY < 0)
            {
                // push up
                View lastChild = mAdapterView.getChildAt(mAdapterView.getChildCount() - 1);
                if (lastChild == null)
                {
                    return false;
                }
                // 最后一个子view的Bottom小于父View的高度说明mListView的数据没有填满父view,
                // 等于父View的高度说明mListView已经滚动到最后
                if (lastChild.getBottom() <= getHeight()
                        && mAdapterView.getLastVisiblePosition() == mAdapterView.getCount() - 1)
                {
                    mPullState = PULL_UP_STATE;
                    return true;
                }
            }
        }

        // A ScrollView is checked even after an AdapterView check that did not return, and it is
        // at its top only when its scrollY is exactly 0.
        if (mScrollView != null)
        {
            View child = mScrollView.getChildAt(0);

            if (deltaY > 0 && mScrollView.getScrollY() == 0)
            {
                mPullState = PULL_DOWN_STATE;
                return true;
            }
            // Counts as scrolled to the bottom when the child's height is no more than this
            // layout's height plus the current scroll.
            if (deltaY < 0
                    && child.getMeasuredHeight() <= getHeight()
                            + mScrollView.getScrollY())
            {
                mPullState = PULL_UP_STATE;
                return true;
            }
        }
        return false;
    }

    /**
     * Applies one drag step to the margin, then updates the arrow and switches the label when the
     * margin crosses 0.
     */
    private void headerPrepareToRefresh(int deltaY)
    {
        //by user scroll invoke deltaY
        int newTopMargin = changingHeaderViewTopMargin(deltaY);
        if (mIsAllowRefresh)
        {
            int velocityY = 0;
            if (mVelocityTracker != null)
            {
                velocityY = (int) mVelocityTracker.getYVelocity();
            }
            rotateArrowImage(velocityY);

            // newTopMargin >= 0: release to refresh
            // -mHeaderViewHeight < newTopMargin < 0: pull to refresh
            if (newTopMargin >= 0 && mHeaderState != RELEASE_TO_REFRESH)
            {
                mHeaderTextView.setText(R.string.common_pull_down_list_view_release_label);
                mHeaderState = RELEASE_TO_REFRESH;
            }
            else if (newTopMargin < 0
                    && newTopMargin > -mHeaderViewHeight
                    && mHeaderState != PULL_TO_REFRESH)
            {
                mHeaderTextView.setText(R.string.common_pull_down_list_view_refresh_pull_label);
                mHeaderState = PULL_TO_REFRESH;
            }
        }
    }

    /**
     * after refresh view top margin has change this method will be called
     * @param velocityY velocityY
     */
    private void rotateArrowImage(int velocityY)
    {
        // The angle is (1 - 2*(-margin)/height)*180 with margin = mHeaderMargin. With height 100:
        // margin -100 gives -180 (clamped to 0), -50 gives 0, -25 gives 90, and 0 gives 180. The
        // arrow turns only over the lower half of the pull.
        int toDegrees = (int) ((1.0f -
                (float) (-mHeaderMargin - mHeaderMargin) / mHeaderViewHeight) * 180);
        Log.v(LOG_TAG, "toDegrees.1: " + toDegrees);

        // A fling faster than SNAP_VELOCITY pins the arrow to the end that matches where the
        // header is, and RELEASE_TO_REFRESH always shows it flipped.
        if ((velocityY > SNAP_VELOCITY && mHeaderMargin <= -mHeaderViewHeight) || toDegrees < 0)
        {
            toDegrees = 0;
        }
        else if ( (velocityY > SNAP_VELOCITY && mHeaderMargin >= 0) || (toDegrees > 180) || mHeaderState == RELEASE_TO_REFRESH)
        {
            toDegrees = 180;
        }

        Log.v(LOG_TAG, "toDegrees.2: " + toDegrees);


        Log.v(LOG_TAG, "mRotateFromDegrees: " + mRotateFromDegrees);
        RotateAnimation ra = new RotateAnimation(mRotateFromDegrees, toDegrees,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f);

        mIsAnimationStop = false;

        ra.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                mIsAnimationStop = false;

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                Log.v(LOG_TAG, "onAnimationEnd");
                // mIsMoving is false only after the drag has ended. The nested
                // processTouchActionUp skips its own snap because mIsAnimationStop is still false
                // here, so the snap-back is done below instead.
                if (!mIsMoving) {
                    Log.v(LOG_TAG,
                            "onAnimationEnd reset header");
                    processTouchActionUp();
                    int margin = mHeaderMargin;
                    if (mPullState == PULL_DOWN_STATE) {
                        if (margin >= 0) {
                            headerRefreshing();
                        } else {
                            setHeaderTopMargin(-mHeaderViewHeight);
                        }
                    }
                }
                mIsAnimationStop = true;
            }
        });
        ra.setInterpolator(new LinearInterpolator());
        ra.setDuration(ROTATE_ARROW_ANIMATION_DURATION);
        ra.setFillAfter(true);
        // Stored so the next rotation starts from where this one ends, which keeps the arrow from
        // jumping between steps.
        mRotateFromDegrees = toDegrees;
        mHeaderImageView.clearAnimation();
        mHeaderImageView.startAnimation(ra);
    }

    /**
     * Adds a damped share of the finger movement to the margin and scrolls by the same amount.
     * Downward moves count 0.3 and upward moves 0.5. Example: margin -100, deltaY 40 gives a
     * change of 12, so the margin becomes -88 and the layout scrolls by -12.
     */
    private int changingHeaderViewTopMargin(int deltaY)
    {
        int newChangeMargin;
        if (deltaY < 0)
        {
            newChangeMargin = (int)(deltaY * 0.5f);
        }
        else
        {
            newChangeMargin = (int)(deltaY * 0.3f);
        }

        float newTopMargin = mHeaderMargin + newChangeMargin;

        // This is to avoid a bug where the view could be scrolled more
        // than it should.
        if (mPullState != PULL_UP_STATE)
        {
            // Unless pushing up, the margin cannot go below fully hidden, and the change is
            // recomputed so the scroll stops exactly at the limit.
            newTopMargin = Math.max(newTopMargin, -mHeaderViewHeight);
            newChangeMargin = (int) (newTopMargin - mHeaderMargin);
        }

        mHeaderMargin = (int) newTopMargin;

        scrollBy(0, -newChangeMargin);
        invalidate();

        return mHeaderMargin;
    }

    private void headerRefreshing()
    {
        if (!mIsAllowRefresh)
        {
            setHeaderTopMargin(-mHeaderViewHeight);
        }
        else
        {
            // For CommonPullRefreshListView the list handles its own refresh display. This header
            // is snapped back at once and the view is locked until onHeaderRefreshComplete unlocks it.
            if (mAdapterView instanceof CommonPullRefreshListView)
            {
                ((CommonPullRefreshListView)mAdapterView).setUnpostRefreshing();
                this.onHeaderRefreshComplete();
                mScroller.abortAnimation();
                scrollTo(0, 0);
                this.lock();
            }
            else
            {
                // Other content keeps the header shown at margin 0 and swaps the arrow for the
                // progress bar until onHeaderRefreshComplete is called.
                mHeaderState = REFRESHING;
                setHeaderTopMargin(0);
                mHeaderImageView.setVisibility(View.GONE);
                mHeaderImageView.clearAnimation();
                mHeaderImageView.setImageDrawable(null);
                mHeaderProgressBar.setVisibility(View.VISIBLE);
                mHeaderTextView.setText(R.string.pull_to_refresh_refreshing_label);
            }

            // The listener is called in both branches once refreshing is allowed.
            if (mOnHeaderRefreshListener != null)
            {
                mOnHeaderRefreshListener.onHeaderRefresh(this);
            }
        }
    }

    /**
     * Starts an animation from the current margin to the target, which computeScroll plays. The
     * field is set to the target at once, so later logic already sees the final margin.
     */
    private void setHeaderTopMargin(int topMargin)
    {
        mScroller.startScroll(0, mHeaderMargin, 0, topMargin - mHeaderMargin);
        mHeaderMargin = topMargin;

        invalidate();
    }

    public void setAllowRefresh(boolean isAllowPull)
    {
        // Only the flag and the header's visibility change here; a refresh that is already running
        // is not stopped.
        mIsAllowRefresh = isAllowPull;
        if (isAllowPull)
        {
            mHeaderView.setVisibility(View.VISIBLE);
        }
        else
        {
            mHeaderView.setVisibility(View.GONE);
        }
    }

    /**
     * Ends a header refresh: hides the header with an animation, restores the arrow and pull
     * label, and unlocks touch handling.
     */
    public void onHeaderRefreshComplete()
    {
        setHeaderTopMargin(-mHeaderViewHeight);
        mHeaderImageView.setVisibility(View.VISIBLE);
        mHeaderImageView.setImageResource(R.drawable.ic_common_droparrow);
        mHeaderTextView.setText(R.string.pull_to_refresh_pull_label);
        mHeaderProgressBar.setVisibility(View.GONE);

        mHeaderState = PULL_TO_REFRESH;

        onRefreshStateChanged(false);
        unlock();
    }

    public void onHeaderRefreshComplete(CharSequence lastUpdated)
    {
        setLastUpdated(lastUpdated);
        onHeaderRefreshComplete();
    }

    public void onFooterRefreshComplete()
    {
        // This animates the same header margin that a header refresh uses.
        setHeaderTopMargin(-mHeaderViewHeight);
        // This view adds no footer, so its footer views stay null.
        if (mFooterImageView != null)
        {
            mFooterImageView.setVisibility(View.VISIBLE);
            mFooterTextView.setText(R.string.pull_to_refresh_footer_pull_label);
            mFooterProgressBar.setVisibility(View.GONE);
        }
        mFooterState = PULL_TO_REFRESH;
        footerUnlock();
    }

    public void setLastUpdated(CharSequence lastUpdated)
    {
        // A non-null value is written to the text view, but the view ends up hidden either way.
        if (lastUpdated != null)
        {
            mHeaderUpdateTextView.setVisibility(View.VISIBLE);
            mHeaderUpdateTextView.setVisibility(View.GONE); //TODO last update time
            mHeaderUpdateTextView.setText(lastUpdated);
        }
        else
        {
            mHeaderUpdateTextView.setVisibility(View.GONE);
        }
    }

    public void lock()
    {
        // While locked, onInterceptTouchEvent never intercepts and onTouchEvent swallows every
        // event.
        mLock = true;
    }

    public void unlock()
    {
        mLock = false;
    }

    public void footerLock()
    {

    }

    public void footerUnlock()
    {

    }

    /**
     * Listeners are called in the order they were added. Nothing happens when none were added.
     */
    private void onRefreshStateChanged(boolean isRefreshing)
    {
        if (mOnRefreshStateChangedListener != null && !mOnRefreshStateChangedListener.isEmpty())
        {
            for (OnRefreshStateChangedListener refreshStateChangedListener : mOnRefreshStateChangedListener)
            {
                refreshStateChangedListener.onRefreshStateChanged(isRefreshing);
            }
        }
    }

    public void setOnHeaderRefreshListener(OnHeaderRefreshListener headerRefreshListener)
    {
        mOnHeaderRefreshListener = headerRefreshListener;
    }

    public void setOnFooterRefreshListener(OnFooterRefreshListener footerRefreshListener)
    {

    }

    public void addOnRefreshStateChangedListener(OnRefreshStateChangedListener refreshStateChangedListener)
    {
        if (mOnRefreshStateChangedListener == null)
        {
            mOnRefreshStateChangedListener = new ArrayList<OnRefreshStateChangedListener>();
        }

        // No duplicate check is made, so a listener added twice is notified twice.
        mOnRefreshStateChangedListener.add(refreshStateChangedListener);
    }

    /**
     * Called once each time a pull starts a header refresh.
     */
    public interface OnHeaderRefreshListener {
        public void onHeaderRefresh(CommonPullRefreshView view);
    }

    public interface OnFooterRefreshListener {
        public void onFooterRefresh(CommonPullRefreshView view);
    }

    /**
     * Receives true while a drag moves the header and false when the drag ends or the header is
     * hidden again.
     */
    public interface OnRefreshStateChangedListener {
        public void onRefreshStateChanged(boolean isRefreshing);
    }
}
