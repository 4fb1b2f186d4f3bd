package com.umeng.update;

import android.content.Context;

/**
 * Stand-in for the Umeng update SDK. There is no update server to ask, so the check finds no
 * version newer than the installed one and answers No, on a worker thread as the SDK does.
 */
public class UmengUpdateAgent {

	private static UmengUpdateListener sListener;

	public static void setUpdateListener(UmengUpdateListener listener) {
		sListener = listener;
	}

	public static void forceUpdate(Context context) {
		final UmengUpdateListener listener = sListener;
		String installed;
		try {
			installed = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception e) {
			installed = null;
		}
		final UpdateResponse newest = new UpdateResponse(installed);
		new Thread() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onUpdateReturned(newest.version == null ? UpdateStatus.Timeout : UpdateStatus.No, newest);
				}
			}
		}.start();
	}
}
