/*
 * Gives a list the same over-bounce drag, but the offset is applied to the parent RelativeLayout.
 * Everything that layout draws moves together, while the list keeps its own item scroll. The
 * parent is found by a cast on the first onTouchEvent and cached there. isNeedBounceBack,
 * isNeedMove and animation all read it, so they can run only after that first event. The threshold
 * is the parent's height / BOUNCE_HEIGHT_RATE. On release the parent is either animated back or
 * left offset for a listener that asked for it, and crossings during the drag are reported to the
 * listener.
 */
package com.cyvatix.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ListView;
import android.widget.RelativeLayout;

public class BounceScrollListView extends ListView {
	private static final int BOUNCE_HEIGHT_RATE = 11;//跳动高度的倒数, 高度除以此值即为跳动高度
	private static final int BOUNCE_ANIMATION_DURATION = 400;//回退动画持续时间
	
	public interface OnBounceScrollChangedListener {
		public abstract void onAttachHeadOverBounce();//当跳动高度超过height / BOUNCE_HEIGHT_RATE, 且没有松手时执行
		public abstract void onHeadOverBounceStop();
		public abstract void onDetectHeadOverBounce();
		
		public abstract void onAttachFootOverBounce();//当跳动高度超过-height / BOUNCE_HEIGHT_RATE, 且没有松手时执行
		public abstract void onFootOverBounceStop();
		public abstract void onDetectFootOverBounce();
		
		public abstract boolean isNeedHeadOverBounceChange();//当前是否需要监测回跳
		public abstract boolean isNeedFootOverBounceChange();//当前是否需要监测回跳
	}
	private OnBounceScrollChangedListener mOnBounceScrollChangedListener;
	
	/**
	 * Set lazily from getParent() in onTouchEvent; the cast means the list must sit directly
	 * inside a RelativeLayout.
	 */
	private RelativeLayout mParentLayout;
	/**
	 * Raw screen y of the last consumed drag point; move deltas are measured from it.
	 */
	private float y;
	/**
	 * Marks a threshold crossing already reported in the current drag, so each attach callback
	 * fires once per crossing.
	 */
	private boolean isHeadAttached, isFootAttached;
	
	
	
	public BounceScrollListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
	}
	
	/**
	 * Records where a gesture starts and clears the crossing flags, then leaves interception to
	 * ListView.
	 */
	@Override
	public boolean onInterceptTouchEvent (MotionEvent ev) {
		int eventType = ev.getAction();
		
		switch (eventType) {
		case MotionEvent.ACTION_DOWN:
			y = ev.getRawY();
			isHeadAttached  = false;
			isFootAttached = false;
			break;
		default:
			break;
		}
		
		return super.onInterceptTouchEvent(ev);
	}
	
	 @Override
	 public boolean onTouchEvent (MotionEvent ev) {
		 int action = ev.getAction();
		 
		 // During inflation getParent() is still null while the constructor runs, so the parent is
		 // looked up on the first touch instead.
		 if (mParentLayout == null) {
			 mParentLayout = ((RelativeLayout) getParent());
		 }
		
		 switch (action) {
		 case MotionEvent.ACTION_CANCEL:
		 case MotionEvent.ACTION_UP:
			 if(isNeedBounceBack()) {
				 	// Offset and height both come from the parent. For example, a parent 880 high
				 	// gives a threshold of 880 / 11 = 80, so a parent scroll of -90 counts as a
				 	// head over-bounce.
				 	final int offsetY = -mParentLayout.getScrollY();
				 	final int height = mParentLayout.getHeight();
	            	
	            	if(offsetY >= (height / BOUNCE_HEIGHT_RATE)) {
	            		// With a listener that wants the change, the parent stays offset and the
	            		// listener handles the return; otherwise it bounces back.
	            		if (mOnBounceScrollChangedListener != null && mOnBounceScrollChangedListener.isNeedHeadOverBounceChange()) {
		            		mOnBounceScrollChangedListener.onHeadOverBounceStop();
		            	}else {
	            			animation(BOUNCE_ANIMATION_DURATION);
		            	}
	                } else if(offsetY <= (-height / BOUNCE_HEIGHT_RATE)) {
	                	if (mOnBounceScrollChangedListener != null && mOnBounceScrollChangedListener.isNeedFootOverBounceChange()) {
	                		mOnBounceScrollChangedListener.onFootOverBounceStop();
	                	}else {
	                		animation(BOUNCE_ANIMATION_DURATION);
	                	}
	                } else {
	               	 	animation(BOUNCE_ANIMATION_DURATION);
	                }
			 }
			 
			 isHeadAttached = false;
			 isFootAttached = false;
			 
			 break;
		 case MotionEvent.ACTION_MOVE:
			 float preY = y;
			 float nowY = ev.getRawY();
			 // The cast applies before the multiply, so damping truncates: a 10 px downward drag
			 // becomes -4, and a 2 px drag becomes 0.
			 int deltaY = (int) (preY - nowY) * 2 / 5;
			 
			 if (isNeedMove(deltaY)) {
				 // Scrolling the parent shifts the whole layout, the list included, without
				 // touching the list's own scroll position.
				 mParentLayout.scrollBy(0, deltaY);
				 y = nowY;
				 final int offsetY = -mParentLayout.getScrollY();
				 final int height = mParentLayout.getHeight();
				 
				 // Attach fires on the first reach of the threshold. Detect fires when the offset
				 // drops back under it while still positive, and clears the flag so a later
				 // crossing can attach again.
				 if (mOnBounceScrollChangedListener != null && mOnBounceScrollChangedListener.isNeedHeadOverBounceChange()) {
					 if (offsetY >= (height / BOUNCE_HEIGHT_RATE) && !isHeadAttached) {
		            		mOnBounceScrollChangedListener.onAttachHeadOverBounce();
		            		isHeadAttached = true;
		            } else if (isHeadAttached && offsetY < (height / BOUNCE_HEIGHT_RATE) && offsetY > 0) {
		            		mOnBounceScrollChangedListener.onDetectHeadOverBounce();
		            		isHeadAttached = false;	
		            }
				 }
				 if (mOnBounceScrollChangedListener != null && mOnBounceScrollChangedListener.isNeedFootOverBounceChange()) {
					 if (offsetY <= (-height / BOUNCE_HEIGHT_RATE) && !isFootAttached) {
		            		mOnBounceScrollChangedListener.onAttachFootOverBounce();
		            		isFootAttached = true;
		            } else if (isFootAttached && offsetY > (-height / BOUNCE_HEIGHT_RATE) && offsetY < 0) {
		            		mOnBounceScrollChangedListener.onDetectFootOverBounce();
		            		isFootAttached = false;	
		            }
				 }
				 
				 invalidate();
				 mParentLayout.invalidate();
				 
				 // Consumes the move so the list does not scroll its items while the parent is
				 // offset.
				 return true;
			 }
			 // A zero delta keeps y, so small movements add up across events instead of being lost
			 // to integer truncation.
			 if (deltaY != 0) {
				 y = nowY;
			 }
			 
			 break;
		 } 
		 
		 return super.onTouchEvent(ev);
	 }
	 
    public void animation(int duration) {
    	// getParent() is the same view as mParentLayout. The parent is reset at once and then
    	// animated from its old offset to 0, so it appears to slide back; fill-before holds the
    	// start position until the animation begins.
    	TranslateAnimation ta = new TranslateAnimation(0, 0, -((View) getParent()).getScrollY(), 0);
        mParentLayout.scrollTo(0, 0);
        ta.setFillEnabled(true);
        ta.setFillAfter(false);
        ta.setFillBefore(true);
        ta.setDuration(duration);
        ta.setInterpolator(new AccelerateDecelerateInterpolator());
        mParentLayout.invalidate();
        mParentLayout.startAnimation(ta);
    }
    
    public boolean isNeedBounceBack() {
    	// Reads the cached parent, so it needs onTouchEvent to have run at least once.
    	return mParentLayout.getScrollY() != 0;
    }
    
    public boolean isNeedMove(int scrollTrend) {//是否需要让父布局整体偏移
    	int scrollY = mParentLayout.getScrollY();
    	// These compute values measure the list's own content, so the edge test uses the list
    	// while the offset lives on the parent.
    	int currentOffset = computeVerticalScrollOffset();//已滚动的距离
    	int total = computeVerticalScrollRange();//总长
    	int thumb = computeVerticalScrollExtent();//当前长度
    	
    	return scrollY != 0 || ( currentOffset == 0 && scrollTrend < 0) || ( currentOffset >= total - thumb && scrollTrend > 0);//已有偏移, 或在顶部下拉, 或在底部上拉
    }
    
    /**
	 * 设置滚动跳动监听器
	 * 
	 */
    public void  setOnBounceScrollListener(OnBounceScrollChangedListener onBounceScrollChangedListener) {
    	mOnBounceScrollChangedListener = onBounceScrollChangedListener;
    }
    
    @Override
    public void finalize() {
    	try {
    		mOnBounceScrollChangedListener = null;
    		super.finalize();
    	}catch (Throwable e) {
    		e.printStackTrace();
    	}
    }
}
