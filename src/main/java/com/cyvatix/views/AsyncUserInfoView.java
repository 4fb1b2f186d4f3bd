/*
 * Shows the cached sync account: name, number of synced memos from the database, avatar from a
 * file, and a notice when the session is not valid. The view fills itself once on construction.
 * While attached, a Runnable posted to the view reruns the refresh every 5 seconds whenever the
 * app reports a sync in progress. A generation counter, bumped on each attach, lets only the
 * newest loop keep running.
 */
package com.cyvatix.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyvatix.JijiApp;
import com.cyvatix.R;
import com.cyvatix.db.DatabaseHelper;
import com.cyvatix.models.async.AsyncUser;
import com.cyvatix.models.others.Setting;
import com.cyvatix.utils.FileUtils;
import com.cyvatix.utils.StringUtils;
import com.cyvatix.utils.ThemeUtils;

public class AsyncUserInfoView extends LinearLayout {
	
	private Context mContext;
	private ImageView mUserAvatreImageView;
	private TextView mUserNameTextView;
	private TextView mAsyncStatusTextView;
	private TextView mAsyncSessionStatusTextView;
	private ImageView mIndicator;

	private AsyncUser asyncUser;
	
	private View mView;
	private int memoAsyncTotal = 0;
	private boolean isNeedRefreshThread = true;
	/**
	 * Each refresh loop captures the value current when it was started and stops once the value
	 * has moved on.
	 */
	private int mRefreshGeneration = 0;

	public AsyncUserInfoView(Context context) {
		super(context);
		this.mContext = context;
		initView();
		refreshDataInUI();
	}

	public AsyncUserInfoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.mContext = context;

		initView();
		refreshDataInUI();
	}
	
    private void initView()
    {    	
    	LayoutInflater inflate = LayoutInflater.from(mContext);    	    	
    	// Inflated without a parent and then added as this layout's only child.
    	mView = inflate.inflate(R.layout.async_userinfo_layout, null);
    	mUserAvatreImageView = (ImageView)mView.findViewById(R.id.async_user_info_head_avator);
    	mUserNameTextView = (TextView)mView.findViewById(R.id.async_user_name);
    	mAsyncStatusTextView = (TextView)mView.findViewById(R.id.async_status);
    	mAsyncSessionStatusTextView = (TextView)mView.findViewById(R.id.async_session_status);
    	mIndicator = (ImageView)mView.findViewById(R.id.async_user_info_indactor);
    	addView(mView);
    }
	
    private void initRefreshThread() {
    	// For example, attach gives generation 1, then detach and attach again gives 2. The first
    	// loop sees 1 != 2 and stops, leaving a single loop.
    	final int generation = ++mRefreshGeneration;
    	this.post(new Runnable(){

			@Override
			public void run() {
				// The loop also ends once detaching has cleared isNeedRefreshThread.
				if(isNeedRefreshThread && generation == mRefreshGeneration) {
					if(JijiApp.getInstance().isDoingAsynced()){
						Log.d("AsyncUserInfoView", "Refresh async status!");
						refreshDataInUI();
					}
					// The repost happens whether or not a sync is running, so polling continues
					// until detach or a newer generation.
					postDelayed(this, 5000);
				}				
				
			}			
    	});
    }
	
    private void loadUserData()
    {
    	// Reread on every refresh so changes to the cached user show on the next pass.
    	asyncUser = Setting.getAsyncUserCache();
    }
	
	public void refreshDataInUI() {		
		loadUserData();
		String nameString = asyncUser.getUserName();
		int defaultIcon = ThemeUtils.getDefaultUserIcon();
		
		// An empty user name is treated as logged out: placeholder texts, the default icon, and no
		// session notice.
		if (StringUtils.isNullOrEmpty(nameString)) {
			mUserNameTextView.setText(R.string.async_userinfo_nologin);
			mAsyncStatusTextView.setText(R.string.async_userinfo_nologin_status);
			mUserAvatreImageView.setImageResource(defaultIcon);						
			mAsyncSessionStatusTextView.setVisibility(View.GONE);
		} else {
			// The first element of the returned counts is shown as the synced memo total for this
			// account's email.
			int[] nums = DatabaseHelper.getInstance(JijiApp.getContext()).getAsyncDataNum(asyncUser.getEmail());
			memoAsyncTotal = nums[0];
			mUserNameTextView.setText(nameString);						
			mAsyncStatusTextView.setText(mContext.getString(R.string.async_userinfo_status, String.valueOf(memoAsyncTotal)));
			// Falls back to the theme's default icon when readAsBitmap returns null.
			Bitmap avator = FileUtils.readAsBitmap(asyncUser.getAvatorFileName());			
			if(avator != null) {
				mUserAvatreImageView.setImageBitmap(avator);
			} else {
				mUserAvatreImageView.setImageResource(defaultIcon);
			}			
			// The session notice is visible only while the cached session is not valid.
			if(asyncUser.isSessionValidate())
				mAsyncSessionStatusTextView.setVisibility(View.GONE);
			else
				mAsyncSessionStatusTextView.setVisibility(View.VISIBLE);
		}
	}
	
	public void updateAsyncMemoTotal(int total) {
		memoAsyncTotal = total;
		refreshDataInUI();
	}
    
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean consumed = super.onTouchEvent(event);
		
		// Mirrors the row's pressed state onto the indicator so it highlights with the whole row.
		if(mIndicator != null && mIndicator.isPressed() != isPressed()) {
			mIndicator.setPressed(isPressed());
			mIndicator.invalidate();
		}
		
		return consumed;
	}	
	
	@Override
	protected void onDetachedFromWindow() {					
		isNeedRefreshThread = false;
		Log.d("AsyncUserInfoView", "onDetachedFromWindow");	
		super.onDetachedFromWindow();
	}
	
	@Override
	protected void onAttachedToWindow() {					
		// The flag is set before the loop is posted so its first run passes the check.
		isNeedRefreshThread = true;
		initRefreshThread();
		Log.d("AsyncUserInfoView", "onAttachedToWindow");
	}
	
	

}
