package com.weibo.sdk.android;

/**
 * Stand-in for the Sina Weibo SDK's error of the sign-in dialog.
 */
public class WeiboDialogError extends Exception {

	private static final long serialVersionUID = 1L;
}
