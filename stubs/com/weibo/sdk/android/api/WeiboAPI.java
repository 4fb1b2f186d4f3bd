package com.weibo.sdk.android.api;

import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.WeiboException;
import com.weibo.sdk.android.net.RequestListener;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

/**
 * Stand-in for the Sina Weibo SDK's API base: runs a call on a worker thread and answers its
 * listener there. A token that is empty gives error 21332 (invalid_access_token), an expired one
 * 21327 (expired_token).
 */
public abstract class WeiboAPI {

	/** Whose comments show lists: everyone's, those the user follows, or others. */
	public enum AUTHOR_FILTER {
		ALL, ATTENTIONS, STRANGER
	}

	protected interface Call {
		JSONObject run() throws IOException, JSONException;
	}

	protected final Oauth2AccessToken mAccessToken;

	protected WeiboAPI(Oauth2AccessToken accessToken) {
		mAccessToken = accessToken;
	}

	protected void request(final String api, final Call call, final RequestListener listener) {
		new Thread() {
			@Override
			public void run() {
				try {
					if (mAccessToken.getToken() == null || mAccessToken.getToken().length() == 0) {
						listener.onError(error(api, "invalid_access_token", 21332));
					} else if (!mAccessToken.isSessionValid()) {
						listener.onError(error(api, "expired_token", 21327));
					} else {
						listener.onComplete(call.run().toString());
					}
				} catch (IOException e) {
					listener.onIOException(e);
				} catch (JSONException e) {
					throw new IllegalStateException(e);
				}
			}
		}.start();
	}

	private static WeiboException error(String api, String error, int code) throws JSONException {
		return new WeiboException(new JSONObject().put("error", error).put("error_code", code)
				.put("request", "/2/" + api).toString());
	}
}
