/*
 * Polls every two seconds whether the app's process is in the foreground and stores the answer in
 * the shared session flag. A single instance sits in a static field, and creating one sets the
 * flag to true. The loop only re-checks while the flag is true, so once it turns false this thread
 * leaves it false.
 */
package com.cyvatix.threads;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.KeyguardManager;
import android.content.Context;

import com.cyvatix.JijiApp;
import com.cyvatix.modules.others.JijiSession;

import java.util.List;

/**
 * 用于标记JijiApp是否在前台运行
 *
 */
public class LongRunThread extends Thread{
	private static LongRunThread instance = null;
	private Context mContext = null;
	
	/**
	 * Volatile so that setCanRun(false) from another thread is seen by the loop, which then ends
	 * within about one sleep.
	 */
	private volatile boolean mCanRun = true;
	
	private LongRunThread(){
		mContext = JijiApp.getContext();
		
		JijiSession.getInstance().setInForeground(true);
	}
	
	public static LongRunThread getInstance(){
		// A cleared instance is replaced, because a Java Thread cannot be started twice.
		if(instance != null && !instance.isCanRun()){
			instance = null;
		}
		
		if(instance == null){
			instance = new LongRunThread();
			instance.setCanRun(true);
		}
	
		return instance;
	}
	
	@Override
	public void run() {
		super.run();
		
		while(mContext!=null && isCanRun()){
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			//仅当应用在前台时才进行判断
			if(JijiSession.getInstance().isInForeground()){
				JijiSession.getInstance().setInForeground(isAppOnForeground(mContext));
			}
		}
		
		
		
	}
	
	public void setCanRun(boolean value){
		mCanRun = value;
	}
	
	public boolean isCanRun(){
		return mCanRun;
	}
	
	private boolean isAppOnForeground(Context context){
		boolean result = false;
		
		if(context == null)
			return result;
		
		KeyguardManager kgm = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
		// A locked screen counts as not in the foreground.
		if(kgm.inKeyguardRestrictedInputMode()){
			return result;
		}
		
		ActivityManager activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
		List<RunningAppProcessInfo> appProcesses = 
				activityManager.getRunningAppProcesses();
		if(appProcesses==null)
			return result;
		
		final String packageName = context.getPackageName();
		for(RunningAppProcessInfo appProcess: appProcesses){
			if(appProcess.importance==RunningAppProcessInfo.IMPORTANCE_FOREGROUND 
					&& appProcess.processName.equals(packageName)){
				result = true;
				break;
			}
		}
		
		return result;
	}
}
