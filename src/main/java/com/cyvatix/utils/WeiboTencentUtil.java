/*
 * Builds an OAuthV2 for Tencent Weibo calls from a saved token, and reads fields from the data
 * object of Tencent's replies.
 */
package com.cyvatix.utils;

import com.cyvatix.modules.share.WeiboTencAccessToken;
import com.tencent.weibo.oauthv2.OAuthV2;

import org.json.JSONObject;

/**
 * 腾讯微博的授权参数和接口返回的JSON解析。
 */
public class WeiboTencentUtil {

	public static final String TENC_APP_KEY = "YOUR_TENCENT_APP_KEY";
	public static final String TENC_REDIRECT_URL = "http://sns.whalecloud.com/tencent2/callback";

	/**
	 * 由保存的授权信息生成调用接口用的OAuthV2。
	 */
	public static OAuthV2 getOAuthV2(WeiboTencAccessToken token) {
		OAuthV2 oAuth = new OAuthV2();
		oAuth.setClientId(TENC_APP_KEY);
		// Null token fields are set as empty strings rather than null.
		oAuth.setAccessToken(StringUtils.notNullString(token.getAccess_token()));
		oAuth.setOpenid(StringUtils.notNullString(token.getOpenID()));
		oAuth.setOpenkey(StringUtils.notNullString(token.getOpenKey()));
		oAuth.setExpiresIn(StringUtils.notNullString(token.getExpires_in_value()));
		return oAuth;
	}

	/**
	 * 腾讯的返回把结果放在 data 中；data 中没有该字段或调用失败时为null。
	 */
	public static String getResponseValue(String key, String json) {
		try {
			JSONObject data = new JSONObject(json).optJSONObject("data");
			// An explicit JSON null in data also gives null, not the text "null" that optString
			// would return for it.
			return data == null || data.isNull(key) ? null : data.optString(key);
		} catch (Exception e) {
			return null;
		}
	}
}
