/*
 * A ListView that, when dragged past its first or last item, shifts its own content by scrolling
 * itself with a damped share of the finger travel, then slides back on release. A touch-down seen
 * in onInterceptTouchEvent stores the start position and clears the crossing flags. onTouchEvent
 * then decides on each move whether to offset the list or let it scroll normally. On release, an
 * offset past height / BOUNCE_HEIGHT_RATE is left in place when the listener asks for it; any
 * other offset is animated back. During the drag the listener is told when the offset crosses that
 * threshold and when it drops back under it.
 */
package com.cyvatix.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ListView;

public class BounceListView extends ListView{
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
	 * Raw screen y of the last drag point that was consumed; every move delta is measured from it,
	 * so it is reset on each touch-down.
	 */
	private float y;
	/**
	 * Set once the head or foot threshold is crossed in the current drag, so each attach callback
	 * fires only once per crossing; cleared on down, up and cancel.
	 */
	private boolean isHeadAttached, isFootAttached;
	
	public BounceListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
	}
	
	/**
	 * Watches only touch-down, then defers to ListView, so whether the list intercepts is still
	 * decided by the base class.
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

		 switch (action) {
		 case MotionEvent.ACTION_CANCEL:
		 case MotionEvent.ACTION_UP:
			 // Only a list with a non-zero self-scroll is handled. For example, with height 1100
			 // the threshold is 1100 / 11 = 100, so a pull-down leaving getScrollY() at -120 gives
			 // offsetY 120, a head over-bounce.
			 if(isNeedBounceBack()) {
				 final int offsetY = -getScrollY();
	            	
	            	if(offsetY >= (getHeight() / BOUNCE_HEIGHT_RATE)) {
	            		// With a listener that wants the change, the list stays offset and the
	            		// listener is left to return it; otherwise the list bounces back.
	            		if (mOnBounceScrollChangedListener != null && mOnBounceScrollChangedListener.isNeedHeadOverBounceChange()) {
		            		mOnBounceScrollChangedListener.onHeadOverBounceStop();
		            	}else {
	            			animation(BOUNCE_ANIMATION_DURATION);
		            	}
	                } else if(offsetY <= (-getHeight() / BOUNCE_HEIGHT_RATE)) {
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
			 // The cast applies to the difference before the multiply, so the 2/5 damping uses
			 // integer division: a 10 px downward drag gives -10 * 2 / 5 = -4, but a 2 px drag
			 // gives -4 / 5 = 0.
			 int deltaY = (int) (preY - nowY) * 2 / 5;
			 
			 if (isNeedMove(deltaY)) {
				 // A negative delta scrolls the content down, which is why offsetY below is the
				 // negated scroll.
				 scrollBy(0, deltaY);
				 // y advances when an offset is applied, and also during normal list scrolling
				 // so that a later pull starts from the current position.
				 y = nowY;
				 final int offsetY = -getScrollY();
				 
				 // Attach fires when the offset first reaches the threshold. Detect fires when the
				 // same drag falls back below it while still pulled down, and clears the flag so a
				 // later crossing attaches again.
				 if (mOnBounceScrollChangedListener != null && mOnBounceScrollChangedListener.isNeedHeadOverBounceChange()) {
					 if (offsetY >= (getHeight() / BOUNCE_HEIGHT_RATE) && !isHeadAttached) {
		            		mOnBounceScrollChangedListener.onAttachHeadOverBounce();
		            		isHeadAttached = true;
		            } else if (isHeadAttached && offsetY < (getHeight() / BOUNCE_HEIGHT_RATE) && offsetY > 0) {
		            		mOnBounceScrollChangedListener.onDetectHeadOverBounce();
		            		isHeadAttached = false;	
		            }
				 }
				 if (mOnBounceScrollChangedListener != null && mOnBounceScrollChangedListener.isNeedFootOverBounceChange()) {
					 if (offsetY <= (-getHeight() / BOUNCE_HEIGHT_RATE) && !isFootAttached) {
		            		mOnBounceScrollChangedListener.onAttachFootOverBounce();
		            		isFootAttached = true;
		            } else if (isFootAttached && offsetY > (-getHeight() / BOUNCE_HEIGHT_RATE) && offsetY < 0) {
		            		mOnBounceScrollChangedListener.onDetectFootOverBounce();
		            		isFootAttached = false;	
		            }
				 }
				 
				 invalidate();
				 ((View) getParent()).invalidate();
				 
				 // Consumes the move so ListView does not also scroll its items while the list is
				 // offset.
				 return true;
			 }
			 // A zero delta leaves y unchanged, so small movements add up until they make a whole
			 // step instead of being lost to truncation.
			 if (deltaY != 0) {
				 y = nowY;
			 }
			 
			 break;
		 } 
		 
		 return super.onTouchEvent(ev);
	 }
	 
    public void animation(int duration) {
    	// The translation starts at the old offset while the real scroll is already reset. With
    	// scrollY -120 it runs from 120 down to 0, so the content appears to slide back rather
    	// than jump. Fill-before holds the start position until the animation begins.
    	TranslateAnimation ta = new TranslateAnimation(0, 0, -getScrollY(), 0);
        this.scrollTo(0, 0);
        ta.setFillEnabled(true);
        ta.setFillAfter(false);
        ta.setFillBefore(true);
        ta.setDuration(duration);
        ta.setInterpolator(new AccelerateDecelerateInterpolator());
        invalidate();
        ((View) getParent()).invalidate();
        startAnimation(ta);
    }
    
    public boolean isNeedBounceBack() {
    	// Also gates the release logic, so any leftover offset, even one under the threshold, is
    	// animated away.
    	return getScrollY() != 0;
    }
    
    public boolean isNeedMove(int scrollTrend) {//是否需要让列表整体偏移
    	int scrollY = getScrollY();
    	// The bottom is detected when this offset reaches total - thumb, meaning no content lies
    	// below the visible extent.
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
