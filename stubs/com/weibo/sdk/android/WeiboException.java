package com.weibo.sdk.android;

/**
 * Stand-in for the Sina Weibo SDK's API error; the message is the error JSON
 * ({"error":..., "error_code":..., "request":...}).
 */
public class WeiboException extends Exception {

	private static final long serialVersionUID = 1L;

	public WeiboException(String message) {
		super(message);
	}
}
