/*
 * A ViewFlipper that holds two bounce listeners and hands one to each detail item as it is added.
 * Note items get the scroll-view listener and memo items get the list listener. An item takes
 * whatever listener is held when it is added, so a setter must run before the adds for those items
 * to receive it.
 */
package com.cyvatix.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ViewFlipper;

public class BounceViewFlipper extends ViewFlipper {
	/**
	 * Handed to every memo item added later.
	 */
	private ScrollListView.OnBounceScrollChangedListener mBounceScrollChangedListener;
	/**
	 * Handed to every recommend-note item added later.
	 */
	private BounceScrollView.OnBounceScrollChangedListener mBounceScrollViewChangedListener;
	
	public BounceViewFlipper(Context context){
		super(context);
		
	}
	
	public BounceViewFlipper(Context context,AttributeSet set) {
		super(context, set);
		
	}
	
	 /**
		 * 设置ListView滚动跳动监听器
		 * 
		 */
	    public void  setOnBounceScrollListener(ScrollListView.OnBounceScrollChangedListener bounceScrollChangedListener) {
	    	mBounceScrollChangedListener = bounceScrollChangedListener;
	    }
	    
	    public void  setOnBounceViewScrollListener(BounceScrollView.OnBounceScrollChangedListener bounceScrollChangedListener) {
	    	mBounceScrollViewChangedListener = bounceScrollChangedListener;
	    }
	    
	    public void addRecommendNoteView(RecommendNoteDetailItem noteDetailItem, int pos) {
	    	// The listener is passed after the item is attached. Replacing the held listener later
	    	// does not reach items that were already added.
	    	addView(noteDetailItem, pos);
	    	noteDetailItem.setOnBounceScrollListener(mBounceScrollViewChangedListener);
	    }
	    
	    public void addRecommendNoteView(RecommendNoteDetailItem noteDetailItem) {
	    	addView(noteDetailItem);
	    	noteDetailItem.setOnBounceScrollListener(mBounceScrollViewChangedListener);
	    }
	    
	    public void addMemoView(MemoDetailItem memoDetailWidget, int pos) {
	    	addView(memoDetailWidget, pos);
	    	memoDetailWidget.setOnBounceScrollListener(mBounceScrollChangedListener);
	    }
	    
	    public void addMemoView(MemoDetailItem memoDetailWidget) {
	    	addView(memoDetailWidget);
	    	memoDetailWidget.setOnBounceScrollListener(mBounceScrollChangedListener);
	    }
	    
	    /**
	     * Empties the removed child before detaching it; the cast requires every view removed here
	     * to be a ViewGroup.
	     */
	    @Override
	    public void removeView(View view) {
	    	((ViewGroup)view).removeAllViews();
	    	super.removeView(view);
	    }
}
