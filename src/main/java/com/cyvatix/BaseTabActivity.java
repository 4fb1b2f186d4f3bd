/*
 * Base tab activity that also holds an ORMLite database helper, and sets the theme, window look
 * and slide transitions for every subclass. Opening plays a push-up transition. Finishing plays a
 * push-down transition and resets the shared session's password checker. Each resume sets the
 * window to 32-bit colour, dithers the background and, when the app was opened from a widget,
 * sends the user to the home screen unless a subclass has allowed itself to show.
 */
package com.cyvatix;

import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.j256.ormlite.android.apptools.OrmLiteBaseTabActivity;
import com.cyvatix.db.DatabaseHelper;
import com.cyvatix.modules.others.JijiSession;
import com.cyvatix.utils.ThemeUtils;

public class BaseTabActivity extends OrmLiteBaseTabActivity<DatabaseHelper>{
	public static final int PUSH_UP_ENTER_ANIMAN_RES = R.anim.push_up_in;
	public static final int PUSH_UP_EXIT_ANIMAN_RES = R.anim.push_up_out;
	public static final int PUSH_DOWN_ENTER_ANIMAN_RES = R.anim.push_down_in;
	public static final int PUSH_DOWN_EXIT_ANIMAN_RES = R.anim.push_down_out;
		
    private boolean	mCanShowWhenWidgetOpenedSceenShowing = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is applied before super.onCreate so the window is built with it.
		ThemeUtils.onActivityCreateSetTheme(this);
		
		super.onCreate(savedInstanceState);
		attachPageActivity();
		// requestFeature only works before content is added, so subclasses must set their layout
		// after this onCreate returns.
		if(isNeedShowCustomTitle()){
			getWindow().requestFeature(Window.FEATURE_CUSTOM_TITLE);
		}
	}
	
	public boolean isNeedShowCustomTitle() {
		return true;
	}
	
    @Override  
    public void finish() {  
    	super.finish();
    	detectPageActivity();
    	
    	JijiSession.getInstance().resetPasswordChecker();
    }
    
	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		getWindow().setFormat(PixelFormat.RGBA_8888);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// The format is set again here as well as on attach, together with dithering, to keep
		// gradients smooth on each return to the screen.
		getWindow().setFormat(PixelFormat.RGBA_8888);
		
		View view = getWindow().getDecorView();
		Drawable bg = view.getBackground();
		if (null != bg) {
			bg.setDither(true);
		}
		
		checkFromWidget();			
	}
	
	protected void checkFromWidget() {
		// Unless a subclass allowed it, each resume while the widget flag is set sends the user
		// straight to the home screen.
		if (JijiApp.isOpenFromWidget() && !mCanShowWhenWidgetOpenedSceenShowing) {
            Intent startMain = new Intent(Intent.ACTION_MAIN);
            startMain.addCategory(Intent.CATEGORY_HOME);
            startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(startMain);
		}
	}
	
	/**
	 * Subclasses pass true to stay visible when the app was opened from a widget; the default
	 * false makes checkFromWidget leave.
	 */
	protected void setCanShowWhenWidgetOpenedSceenShowing(boolean canShow) {
		mCanShowWhenWidgetOpenedSceenShowing = canShow;
	}
		
	public void attachPageActivity() {
		overridePendingTransition(PUSH_UP_ENTER_ANIMAN_RES, PUSH_UP_EXIT_ANIMAN_RES);
	}
	
	public void detectPageActivity() {
		overridePendingTransition(PUSH_DOWN_EXIT_ANIMAN_RES, PUSH_DOWN_ENTER_ANIMAN_RES);
	}
}
