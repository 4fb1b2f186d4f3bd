/*
 * Base activity for the main tab host. It asks for confirmation before the Back key leaves the
 * app, and offers an options menu for a new memo, the settings tab and exit. It also builds the
 * weibo-binding tip dialog. Dialogs are created through the managed showDialog/onCreateDialog
 * path. The bind dialog's Dialog and inflated view are kept in fields so that the confirm and
 * cancel handlers can later read its "don't show again" checkbox and close it. hasBindWeibo lets
 * subclasses decide whether the tip is needed.
 */
package com.cyvatix;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;

import com.cyvatix.models.others.Setting;
import com.cyvatix.modules.share.WeiboTencAccessToken;
import com.cyvatix.utils.StringUtils;
import com.cyvatix.utils.ThemeUtils;

/**
 * see: MainActivity
 */
public class BaseTabHostActivity extends BaseActivity{
	protected static final int DIALOG_EXIT_CONFIRM = 1000;
	protected static final int DIALOG_BIND_WEIBO_CONFIRM = 1001;
	
	private static final int JIJI_EXIT = 0;
	private static final int JIJI_SETTING = 1;
	private static final int JIJI_NEW_MEMO = 2;
	
	protected Dialog mDialog;
	private View mDialogView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ThemeUtils.onActivityCreateSetTheme(this);
		
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public boolean isNeedShowCustomTitle() {
		return false;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	public void onBackPressed() {
		// Back does not finish directly; it opens the exit dialog, and only its positive button
		// leaves the app.
		showDialog(DIALOG_EXIT_CONFIRM);
	}

	private void goAndroidHome() {
	    Intent intent = new Intent(Intent.ACTION_MAIN);
	    intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        
        // Records that the app was sent to the background rather than closed before the home
        // screen is launched and this activity finishes.
        Setting.setBackToMinimal(true);
        
	    startActivity(intent);
	    finish();
	}
	
    /**  
     * 创建选项菜单
     */  
    @Override  
    public boolean onCreateOptionsMenu(Menu menu){  
        super.onCreateOptionsMenu(menu);  

        // Item ids are the JIJI_* constants, and the third argument orders the items as new memo,
        // settings, exit.
        menu.add(0, JIJI_NEW_MEMO, 0, R.string.str_add_memo);
        menu.add(0, JIJI_SETTING, 1, R.string.str_setting);
        menu.add(0, JIJI_EXIT, 2, R.string.str_exit);
        return true;  
    }  
    
    /**  
     * 菜单项选中事件  
     */  
    @Override  
    public boolean onOptionsItemSelected(MenuItem item){  
        switch (item.getItemId()){  
        	case JIJI_EXIT:
        		finish();
        		break;
        	case JIJI_SETTING:
                Intent settingIntent = new Intent(this, MainActivity.class);
                // Restarts MainActivity with the value 1 under this key, then finishes this
                // instance so only the new one stays.
                settingIntent.putExtra("com.cyvatix.main.tab.host", 1);

                startActivity(settingIntent);
                finish();
        		break;
        	case JIJI_NEW_MEMO:
        		Intent intent = new Intent(this, CreateMemosActivity.class);
        		startActivity(intent);
        		break;
        }  
          
        return true;  
    }	
	
    @Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DIALOG_EXIT_CONFIRM: {
			return (new AlertDialog.Builder(this)
	        .setIcon(android.R.drawable.ic_dialog_alert)
	        .setTitle(R.string.str_tip)
	        .setMessage(R.string.str_system_exit)
	        .setPositiveButton(R.string.str_verify, new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int whichButton) {
	                	goAndroidHome();
	                }
	            })
	        .setNegativeButton(R.string.str_cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            })
	        .create());
		}
		case DIALOG_BIND_WEIBO_CONFIRM: {
			// The dialog and its view are stored in fields so the bind handlers below can read the
			// checkbox and cancel the dialog.
			mDialog = new Dialog(this, R.style.common_dialog_style);
            LayoutInflater factory = LayoutInflater.from(this);
            mDialogView = factory.inflate(R.layout.weibo_bind_tip, null);
            mDialog.setContentView(mDialogView);
            
            return mDialog;
		}
		}
		
		// Any other id yields no dialog.
		return null;
	}
    
    protected boolean hasBindWeibo() {
    	String statusSina = Setting.readSinaWeiboUser();
    	WeiboTencAccessToken accessToken = Setting.readTencAccessToken();
    	String tencUserString = accessToken.getUserName();
    	
    	// True when either a Sina user or a Tencent user name is stored and non-empty; false only
    	// when both are null or empty.
    	return !StringUtils.isNullOrEmpty(statusSina) || !StringUtils.isNullOrEmpty(tencUserString);
    }
    
    /**
     * If the checkbox is ticked, the tip is not shown again. Afterwards the settings page opens,
     * where the weibo accounts are bound.
     */
    public void bindWeiboConfirm(View view) {
        // A ticked checkbox turns the tip off for good before the dialog closes; the null checks
        // cover a call made before the dialog was ever created.
        if (mDialogView != null) {
            CheckBox box = (CheckBox)mDialogView.findViewById(R.id.weibo_binder_tip_check);
            
            if (box.isChecked()) {
                Setting.setWeiboBinderTipNeedShow(false);
            }
        }
        
    	if (mDialog != null) {
    		mDialog.cancel();
    	}
    	
    	MainActivity.goToBindWeibo(this);
    }
    
    /**
     * Same as bindWeiboConfirm, including saving the checkbox choice, but it only closes the
     * dialog and opens nothing.
     */
    public void bindWeiboCancel(View view) {
        if (mDialogView != null) {
            CheckBox box = (CheckBox)mDialogView.findViewById(R.id.weibo_binder_tip_check);
            
            if (box.isChecked()) {
                Setting.setWeiboBinderTipNeedShow(false);
            }
        }
        
    	if (mDialog != null) {
    		mDialog.cancel();
    	}
    }
}
