/*
 * Binds a device push token to a user: sendRequest posts uid, token, push_token and the fixed os
 * value android to the bind device endpoint, and praserResponse ignores the reply. The setters
 * change the fields that the next sendRequest uses, since the request is built from them at call
 * time.
 */
package com.cyvatix.modules.async;

import org.apache.http.HttpEntity;
import org.json.JSONObject;

/**
 * 请求直接传递用户信息，将推送token绑定到用户。
 */
public class MessageBindDeviceRequest extends AsyncBaseRequest {

	private String uid = "";
	private String token = "";
	private String push_token = "";
	
	public MessageBindDeviceRequest(String uid_, String token_, String pushToken_){
		this.uid = uid_;
		this.token = token_;
		this.push_token = pushToken_;
	}
	
	@Override
	public HttpEntity sendRequest() {

		HttpApiPost apiPost = new HttpApiPost(HttpApiConst.ASYNC_REQUEST_MAIN_URL + HttpApiConst.MESSAGE_BIND_DEVICE);
		// String.valueOf returns the text null for a null String, so a null uid or push token is
		// sent as that word.
		apiPost.addApiParams("uid", String.valueOf(uid));
		apiPost.addApiParams("token", token);
		apiPost.addApiParams("push_token", String.valueOf(push_token));
		apiPost.addApiParams("os", HttpApiConst.PLATFORM_ANDROID_STRING);
		
		return apiPost.postData();
	}

	@Override
	public Object praserResponse(JSONObject jsonResponse) {
		
		return null;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getPush_token() {
		return push_token;
	}

	public void setPush_token(String push_token) {
		this.push_token = push_token;
	}

	
}
