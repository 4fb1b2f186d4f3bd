package com.tencent.weibo.api;

import com.tencent.weibo.oauthv2.OAuthV2;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Tencent Weibo SDK's API base: calls run on the caller's thread and answer
 * JSON {"ret", "errcode", "msg", "data"}; ret 3 when the credentials lack the app key, token or
 * openid. After shutdownConnection a call throws.
 */
public abstract class BasicAPI {

	private boolean mShutdown = false;

	// the OAuth version does not change how a call is answered here
	protected BasicAPI(String oauthVersion) {
	}

	/** The failure reply for credentials that cannot sign a call, else null. */
	protected String checkOAuth(OAuthV2 oauth) throws JSONException {
		if (mShutdown) {
			throw new IllegalStateException("connection shut down");
		}
		if (isEmpty(oauth.getClientId()) || isEmpty(oauth.getAccessToken())
				|| isEmpty(oauth.getOpenid())) {
			return new JSONObject().put("ret", 3).put("errcode", 1).put("msg", "check sign error")
					.put("data", JSONObject.NULL).toString();
		}
		return null;
	}

	protected static String success(Object data) throws JSONException {
		return new JSONObject().put("ret", 0).put("errcode", 0).put("msg", "ok")
				.put("data", data == null ? JSONObject.NULL : data).toString();
	}

	private static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	public void shutdownConnection() {
		mShutdown = true;
	}
}
