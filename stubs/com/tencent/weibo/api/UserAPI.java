package com.tencent.weibo.api;

import com.tencent.weibo.oauthv2.OAuthV2;

import org.json.JSONObject;

/**
 * Stand-in for the Tencent Weibo SDK's user API (user/*): the signed-in user's profile, named
 * after the openid.
 */
public class UserAPI extends BasicAPI {

	public UserAPI(String oauthVersion) {
		super(oauthVersion);
	}

	public String info(OAuthV2 oauth, String format) throws Exception {
		String failure = checkOAuth(oauth);
		if (failure != null) {
			return failure;
		}
		String name = "t" + oauth.getOpenid();
		return success(new JSONObject().put("name", name).put("nick", name)
				.put("openid", oauth.getOpenid()));
	}
}
