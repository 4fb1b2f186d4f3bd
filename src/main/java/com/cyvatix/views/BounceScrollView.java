/*
 * Extends ScrollView so that, at the top or bottom of its content, dragging moves the single
 * child's layout directly at 2/5 of finger speed, and releasing animates it back. normal holds the
 * child's resting bounds while it is displaced and is empty otherwise. An optional listener is
 * told when the pull crosses a threshold of one eleventh of the view height, and may take over the
 * release instead of the bounce-back.
 */
package com.cyvatix.views;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ScrollView;

public class BounceScrollView extends ScrollView {

	/**
	 * Duration of the bounce-back animation in milliseconds.
	 */
	private final static int BOUNCE_ANIMATION_DURATION = 400;
	/**
	 * The threshold is getHeight() / 11. For example, a view 880 px tall gives 80 px.
	 */
	private final static int BOUNCE_HEIGHT_RATE = 11;

	private float lastY;
	/**
	 * Filled on the first displaced move and cleared by animation(). Non-empty means the child is
	 * away from rest.
	 */
	private Rect normal = new Rect();
	
	/**
	 * These flags make each attach callback fire once per threshold crossing instead of on every
	 * move.
	 */
	private boolean isHeadAttached; // Indicate whether head bounce is attached
	private boolean isFootAttached; // Indicate whether foot bounce is attached

	private View inner;
	private OnBounceScrollChangedListener mOnBounceScrollChangedListener;

	public BounceScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		// Only the first child is tracked. Without a child, touches go straight to the ScrollView.
		if (getChildCount() > 0) {
			inner = getChildAt(0);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		int eventType = ev.getAction();
		switch (eventType) {
		case MotionEvent.ACTION_DOWN:
			// ACTION_DOWN always passes through interception, so the drag origin and per-gesture
			// flags are reset here.
			lastY = ev.getRawY();
			isHeadAttached = false;
			isFootAttached = false;
			break;
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (inner == null) {
			return super.onTouchEvent(ev);
		} else {
			// The bounce logic runs first, then the normal ScrollView handling, for every event.
			commOnTouchEvent(ev);
		}
		return super.onTouchEvent(ev);
	}

	public void commOnTouchEvent(MotionEvent ev) {
		int action = ev.getAction();
		switch (action) {

		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			if (isNeedBounceBack()) {	
				// A positive offset means the child was pulled down past the top. A negative
				// offset means it was pushed up past the bottom.
				int offset = inner.getTop() - normal.top;   // Offset measures top and bottom border
				// With an 80 px threshold, an offset of 100 takes this branch, -100 takes the foot
				// branch, and 30 simply bounces back.
				if(offset >= (getHeight() / BOUNCE_HEIGHT_RATE)) {					
					// Without a listener the child simply bounces back.
					if(mOnBounceScrollChangedListener != null && mOnBounceScrollChangedListener.isNeedHeadOverBounceChange()){
						// The listener handles the release and the child stays displaced, with
						// normal still set.
						mOnBounceScrollChangedListener.onHeadOverBounceStop();
					} else {
						animation(BOUNCE_ANIMATION_DURATION);
					}					
				}else if(offset <= -(getHeight() / BOUNCE_HEIGHT_RATE)){
					if(mOnBounceScrollChangedListener != null && mOnBounceScrollChangedListener.isNeedFootOverBounceChange()){
						mOnBounceScrollChangedListener.onFootOverBounceStop();
					} else {
						animation(BOUNCE_ANIMATION_DURATION);
					}										
				}else {
					animation(BOUNCE_ANIMATION_DURATION);
				}				
			}
			isHeadAttached = false;
			isFootAttached = false;
			break;

		case MotionEvent.ACTION_MOVE:
			final float preY = lastY;
			float nowY = ev.getRawY();
			// The cast binds to the difference only. A finger moving down 50 px gives -50 * 2 / 5
			// = -20, so the content follows at 2/5 speed.
			int deltaY = (int) (preY - nowY) * 2 / 5;
			// Normal scrolling is applied first. isNeedMove then checks whether this move left the
			// view at an edge.
			scrollBy(0, deltaY);
			lastY = nowY;

			if (isNeedMove()) {
				// The resting bounds are captured only on the first displaced move, so later moves
				// measure against the same origin.
				if (normal.isEmpty()) {
					normal.set(inner.getLeft(), inner.getTop(),
							inner.getRight(), inner.getBottom());
				}
				// Subtracting deltaY moves the child with the finger: in the example above it
				// moves 20 px down.
				inner.layout(inner.getLeft(), inner.getTop() - deltaY,
						inner.getRight(), inner.getBottom() - deltaY);
				inner.invalidate();
				invalidate();		
				
				// Bounce Listener detect, don't delete the layout code above
				int offsetY = inner.getTop() - normal.top;
				if(mOnBounceScrollChangedListener != null && mOnBounceScrollChangedListener.isNeedHeadOverBounceChange()){
					// Attach fires once on crossing the threshold. Detect fires if the pull drops
					// back below it while still past the top, and re-arms attach.
					if(offsetY >= (getHeight() / BOUNCE_HEIGHT_RATE) && !isHeadAttached){						
						mOnBounceScrollChangedListener.onAttachHeadOverBounce();
						isHeadAttached = true;
					} else if(isHeadAttached && offsetY < (getHeight() / BOUNCE_HEIGHT_RATE) && offsetY > 0){
						mOnBounceScrollChangedListener.onDetectHeadOverBounce();
						isHeadAttached = false;
					}	
				}		
				
				if(mOnBounceScrollChangedListener != null && mOnBounceScrollChangedListener.isNeedFootOverBounceChange()){
					// Mirror of the head logic for negative offsets past the bottom edge.
					if(offsetY <= -(getHeight() / BOUNCE_HEIGHT_RATE) && !isFootAttached){						
						mOnBounceScrollChangedListener.onAttachFootOverBounce();
						isFootAttached = true;
					} else if(isFootAttached && offsetY > -(getHeight() / BOUNCE_HEIGHT_RATE) && offsetY < 0){
						mOnBounceScrollChangedListener.onDetectFootOverBounce();
						isFootAttached = false;
					}	
				}				
				
			}
			break;

		default:
			break;
		}
	}

	// bounce animation
	public void animation(int duration) {
		// The layout is restored to rest right away, and the animation only supplies the visible
		// glide. Clearing normal makes isNeedBounceBack false until the next pull.
		TranslateAnimation ta = new TranslateAnimation(0, 0, inner.getTop(),
				normal.top);

		ta.setFillEnabled(true);
		ta.setFillAfter(false);
		ta.setFillBefore(true);
		ta.setDuration(duration);
		ta.setInterpolator(new AccelerateDecelerateInterpolator());

		inner.startAnimation(ta);
		inner.layout(normal.left, normal.top, normal.right, normal.bottom);
		normal.setEmpty();
	}

	public boolean isNeedBounceBack() {
		return !normal.isEmpty();
	}

	public boolean isNeedMove() {
		// True only at the exact edges: scrollY 0, or content height minus view height. For
		// example, 2000 px of content in an 800 px view puts the bottom edge at 1200.
		int offset = inner.getMeasuredHeight() - getHeight();
		int scrollY = getScrollY();
		if (scrollY == 0 || scrollY == offset) {
			return true;
		}
		return false;
	}	
	
	/**
	 * A null listener means every release just bounces back.
	 */
	public void setOnBounceScrollListener(OnBounceScrollChangedListener l){
		mOnBounceScrollChangedListener = l;
	}
	
	
	/**
	 * Bounce Scroll Change Listener
	 * 
	 */
	public static interface OnBounceScrollChangedListener {
		/**
		 * Whether bounce change effect is needed under head
		 */
		boolean isNeedHeadOverBounceChange();
		/**
		 * Whether bounce change effect is needed under foot
		 */
		boolean isNeedFootOverBounceChange();
		/**
		 * Notification for head bounce being detached again
		 */
		void onDetectHeadOverBounce();
		/**
		 * Notification for foot bounce being detached again
		 */
		void onDetectFootOverBounce();
		/**
		 * The status that head bounce is bounced and waiting to be bounce back
		 */
		void onHeadOverBounceStop();
		/**
		 * The status that foot bounce is bounced and waiting to be bounce back
		 */
		void onFootOverBounceStop();
		/**
		 * Notification for head bounce is attached
		 */
		void onAttachHeadOverBounce();
		/**
		 * Notification for foot bounce is attached
		 */
		void onAttachFootOverBounce();
	}	
	
	@Override
	public void finalize(){
		try	{
			mOnBounceScrollChangedListener = null;
			super.finalize();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	
}
