package com.weibo.sdk.android.api;

import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.net.RequestListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Sina Weibo SDK's users API: a user's profile, named after the user id.
 */
public class UsersAPI extends WeiboAPI {

	public UsersAPI(Oauth2AccessToken accessToken) {
		super(accessToken);
	}

	public void show(final long uid, RequestListener listener) {
		request("users/show.json", new Call() {
			@Override
			public JSONObject run() throws JSONException {
				String name = "weibo" + uid;
				return new JSONObject().put("id", uid).put("idstr", String.valueOf(uid))
						.put("screen_name", name).put("name", name);
			}
		}, listener);
	}
}
