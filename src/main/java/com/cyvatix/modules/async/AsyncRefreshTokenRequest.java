/*
 * Posts uid and token to the refresh endpoint and keeps the expiry the server returns. getExpire
 * means something only after praserResponse has run.
 */
package com.cyvatix.modules.async;

import org.apache.http.HttpEntity;
import org.json.JSONObject;

/**
 * 刷新token的有效期：token不变，服务器返回新的过期时间（秒）。
 */
public class AsyncRefreshTokenRequest extends AsyncBaseRequest {

	private String uid;
	private String token;
	private long expire = 0;

	public AsyncRefreshTokenRequest(String uid, String token) {
		this.uid = uid;
		this.token = token;
	}

	@Override
	public HttpEntity sendRequest() {
		HttpApiPost apiPost = new HttpApiPost(HttpApiConst.ASYNC_REQUEST_MAIN_URL + HttpApiConst.ASYNC_TOKEN_REFRESH);
		apiPost.addApiParams("uid", uid);
		apiPost.addApiParams("token", token);
		return apiPost.postData();
	}

	@Override
	public Object praserResponse(JSONObject jsonResponse) {
		if (getStatusCode() == 0 && jsonResponse != null) {
			// A non-zero status, a null reply or a missing expired_in field all leave expire at 0.
			expire = jsonResponse.optLong("expired_in", 0);
		}
		return null;
	}

	public long getExpire() {
		return expire;
	}
}
