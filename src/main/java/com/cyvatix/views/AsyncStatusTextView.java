/*
 * Shows sync progress as an icon plus a label that cycles through four dot strings every 500 ms
 * while the app reports a sync in progress. The cycle is a self-reposting Runnable kept alive by
 * isStartAnimation. Clearing that flag (endAsyncStatus, stopShowStatus or detaching) ends the loop
 * at its next tick. startAsyncStatus and re-attaching start it again, and endAsyncStatus switches
 * to the finished icon and completion text.
 */
package com.cyvatix.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import com.cyvatix.JijiApp;
import com.cyvatix.R;

public class AsyncStatusTextView extends TextView
{
    /**
     * Keeps the repost loop alive, and also stops initTextViewContent from starting a second loop
     * while one is running.
     */
    private boolean isStartAnimation = false;
    
    /**
     * Index of the next dot string, 0 to 3.
     */
    private int dotFlag = 0;
    
    public AsyncStatusTextView(Context context)
    {
        super(context);
        initView();
    }
    
    public AsyncStatusTextView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initView();
    }
    
    public AsyncStatusTextView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        initView();
    }
        
    private void initView()
    {
        this.setGravity(Gravity.CENTER);
        this.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icn_sync_start, 0, 0, 0);
        this.setTextColor(getResources().getColor(R.color.white));
        this.setTextSize(10);
        this.setText(R.string.async_status_dot0);
    }
    
    // when begin the async thread
    public void startAsyncStatus() {
    	this.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icn_sync_start, 0, 0, 0);
    	initTextViewContent();
    }
    
    // when end async thread normally 
    public void endAsyncStatus() {
    	isStartAnimation = false;
    	this.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icn_sync_finish, 0, 0, 0);
        this.setText(R.string.async_status_complete);
    	this.invalidate();
    }
    
    private void initTextViewContent()
    {
    	// Starting only when idle prevents stacked loops, and removeCallbacks drops any run still
    	// pending from an earlier loop.
    	if(!isStartAnimation) {
    		dotFlag = 0;
    		isStartAnimation = true;
    		this.removeCallbacks(mRunnable);
    		this.post(mRunnable);
    	}
    }
    
    public void stopShowStatus() {
    	isStartAnimation = false;
    }
    
    @Override
    protected void onDetachedFromWindow()
    {
    	isStartAnimation = false;
    	super.onDetachedFromWindow();
    }
    
    @Override
    protected void onAttachedToWindow()
    {
    	// Detaching cleared the flag, so attaching restarts the dots from the first frame.
    	initTextViewContent();
    }
    
    private Runnable mRunnable = new Runnable() {

        public void run()
        {
            if (isStartAnimation)
            {
            	// When no sync is running, the text is left as is, but the loop keeps polling
            	// every 500 ms.
            	if(JijiApp.getInstance().isDoingAsynced()){
	                // The frames go dot0, dot1, dot2, dot3 and back to dot0, so one full cycle
	                // takes 4 ticks, or 2 seconds.
	                if (dotFlag == 0)
	                {
	                    setText(R.string.async_status_dot0);
	                    dotFlag++;
	                }
	                else if (dotFlag == 1)
	                {
	                    setText(R.string.async_status_dot1);
	                    dotFlag++;
	                }
	                else if (dotFlag == 2)
	                {
	                    setText(R.string.async_status_dot2);
	                    dotFlag++;
	                }
	                else
	                {
	                    setText(R.string.async_status_dot3);
	                    dotFlag = 0;
	                }
            	}
                postDelayed(this, 500);
            }

        }
    };
}
