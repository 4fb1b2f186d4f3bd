/*
 * An exact match on the pink package gives its own app id; any other name, null included, gives
 * the default.
 */
package com.cyvatix.models.share;

/**
 * 微信开放平台的APPID。每个包名（签名）登记了各自的APPID，分享前按当前包名取用。
 */
public class WeChatConfig {
	public static final String WECHAT_APP_ID = "YOUR_WECHAT_APP_ID";
	// 粉色版本 (com.cyvatix.pink) 的签名不同
	public static final String WECHAT_APP_ID_PINK = "YOUR_WECHAT_PINK_APP_ID";

	public static String getWeChatAPPID(String packageName) {
		return "com.cyvatix.pink".equals(packageName) ? WECHAT_APP_ID_PINK : WECHAT_APP_ID;
	}
}
