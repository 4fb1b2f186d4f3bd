/*
 * Asks the app context's connectivity service whether an active network is present and connected.
 */
package com.cyvatix.modules.share;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.cyvatix.JijiApp;

/**
 * 评论请求的网络状态：isConnectingToInternet 检查当前是否有已连接的网络。
 * 每个微博平台的评论请求各持一个实例。
 */
public class HttpCommentStatus {

	public static boolean isConnectingToInternet() {
		ConnectivityManager connectivity = (ConnectivityManager) JijiApp.getContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// No connectivity service and no active network both count as offline.
		if (connectivity == null) {
			return false;
		}
		NetworkInfo info = connectivity.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
