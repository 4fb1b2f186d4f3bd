package com.weibo.sdk.android;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;
import java.util.zip.CRC32;

/**
 * Stand-in for the Sina Weibo SDK's entry point and sign-in dialog: authorising grants at once,
 * handing a new token for the device's user back on the main thread as the dialog would.
 */
public class Weibo {

	/** Lifetime of a granted token, in seconds (30 days). */
	public static final String EXPIRES_IN = "2592000";

	private static Weibo sInstance;

	private final String mAppKey;

	private Weibo(String appKey) {
		mAppKey = appKey;
	}

	public static synchronized Weibo getInstance(String appKey, String redirectUrl) {
		if (sInstance == null || !sInstance.mAppKey.equals(appKey)) {
			sInstance = new Weibo(appKey);
		}
		return sInstance;
	}

	/** The user id is made from the app key and package, so one device keeps one user. */
	public void authorize(Context context, final WeiboAuthListener listener) {
		CRC32 crc = new CRC32();
		crc.update((mAppKey + "/" + context.getPackageName()).getBytes());
		String uid = String.valueOf(crc.getValue() + 1);
		final Bundle values = new Bundle();
		values.putString("access_token", uid + "." + UUID.randomUUID());
		values.putString("expires_in", EXPIRES_IN);
		values.putString("uid", uid);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onComplete(values);
			}
		});
	}
}
