/*
 * Decides whether push setup should run in the current process by checking that it is the app's
 * main process.
 */
package com.cyvatix.utils;

import android.app.ActivityManager;

import com.cyvatix.JijiApp;

import java.util.List;

public class MiPushUtils {

	public static final String APP_ID = "YOUR_MIPUSH_APP_ID";
	public static final String APP_KEY = "YOUR_MIPUSH_APP_KEY";
	
	// Only the main process of the app should start the push service
	public static boolean shouldInitPushService() {
		boolean push = false;

		ActivityManager am = ((ActivityManager) JijiApp.getContext().getSystemService("activity"));
		List<ActivityManager.RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();
		String mainProcessName = JijiApp.getContext().getPackageName();
		int myPid = android.os.Process.myPid();

		// True only when a running process has this pid and is named exactly after the package. An
		// empty list gives false, as does a secondary process whose name adds a suffix to the
		// package.
		for (ActivityManager.RunningAppProcessInfo info : processInfos) {
			if ((info.pid == myPid) && mainProcessName.equals(info.processName)) {
				push = true;
				break;
			}
		}

		return push;
	}
	
}
