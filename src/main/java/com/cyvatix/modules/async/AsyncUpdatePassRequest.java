/*
 * Submits a password change: sendRequest posts uid, token and the old and new passwords as form
 * fields to the account password endpoint, and praserResponse keeps nothing from the reply.
 */
package com.cyvatix.modules.async;

import org.apache.http.HttpEntity;
import org.json.JSONObject;

/**
 * 请求直接传递用户信息，提交新旧密码。
 */
public class AsyncUpdatePassRequest extends AsyncBaseRequest {

	private String uid = "";
	private String oldPassword = "";
	private String newPassword = "";
	private String token = "";
	
	public AsyncUpdatePassRequest(String uid , String oldPassword, String newPassword, String token){
		this.uid = uid;
		this.oldPassword = oldPassword;
		this.newPassword = newPassword;
		this.token = token;
	}
	
	@Override
	public HttpEntity sendRequest() {

		HttpApiPost httpApiPost = new HttpApiPost(HttpApiConst.ASYNC_REQUEST_MAIN_URL + HttpApiConst.ASYNC_UPDATE_PASS);
		httpApiPost.addApiParams("uid", uid);
		httpApiPost.addApiParams("token", token);
		httpApiPost.addApiParams("pswd_old", oldPassword);
		httpApiPost.addApiParams("pswd_new", newPassword);
		
		return httpApiPost.postData();
	}

	@Override
	public Object praserResponse(JSONObject jsonResponse) {
		// The reply is not inspected here, and this method always returns null.
		return null;
	}
}
