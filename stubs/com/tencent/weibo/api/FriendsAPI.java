package com.tencent.weibo.api;

import com.tencent.weibo.oauthv2.OAuthV2;

/**
 * Stand-in for the Tencent Weibo SDK's friends API (friends/*): following a user by name or
 * openids succeeds for signed-in credentials.
 */
public class FriendsAPI extends BasicAPI {

	public FriendsAPI(String oauthVersion) {
		super(oauthVersion);
	}

	public String add(OAuthV2 oauth, String format, String name, String fopenids)
			throws Exception {
		String failure = checkOAuth(oauth);
		return failure != null ? failure : success(null);
	}
}
