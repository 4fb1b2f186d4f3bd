package com.weibo.sdk.android.api;

import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.net.RequestListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Sina Weibo SDK's friendships API: following a user answers that user, now
 * followed.
 */
public class FriendshipsAPI extends WeiboAPI {

	public FriendshipsAPI(Oauth2AccessToken accessToken) {
		super(accessToken);
	}

	public void create(final long uid, final String screenName, RequestListener listener) {
		request("friendships/create.json", new Call() {
			@Override
			public JSONObject run() throws JSONException {
				return new JSONObject().put("id", uid).put("idstr", String.valueOf(uid))
						.put("screen_name", screenName).put("following", true);
			}
		}, listener);
	}
}
