/*
 * Registers a new account by posting avatar, email, nickname and password with a signature. On a
 * reply with status 0 and a body, praserResponse keeps the token, uid and expiry for the getters
 * and returns null.
 */
package com.cyvatix.modules.async;

import org.apache.http.HttpEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class AsyncRegisterRequest extends AsyncBaseRequest {

	private String email;
	private String password;
	private String nickName;
	private String avatarString;

	private String token;
	private int uid;
	private long expire;

	public AsyncRegisterRequest(String email, String password, String nickName, String avatar){
		this.email = email;
		this.password = password;
		this.nickName = nickName;
		this.avatarString = avatar;
	}

	@Override
	public HttpEntity sendRequest() {
		HttpApiPost doPost = new HttpApiPost(HttpApiConst.ASYNC_REQUEST_MAIN_URL + HttpApiConst.ASYNC_REGISTER);
		doPost.addApiParams("avatar", this.avatarString);
		doPost.addApiParams("email", this.email);
		doPost.addApiParams("nickname", this.nickName);
		doPost.addApiParams("pswd", this.password);
		// The signature is added after the four account fields, so it is the last parameter sent.
		doPost.addApiParams("sign", doPost.generateSignKey());
		HttpEntity entity = doPost.postData();
		return entity;
	}

	@Override
	public Object praserResponse(JSONObject object) {
		if(this.getStatusCode() == 0 && object != null){
			try {
				// Keys are read in order, so a missing expired_in, for example, leaves token and
				// uid stored but expire unchanged.
				this.token = object.getString("token");
				this.uid = object.getInt("uid");
				this.expire = object.getLong("expired_in");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	public String getToken() {
		return token;
	}

	/**
	 * These setters let a caller overwrite the values that were parsed.
	 */
	public void setToken(String token) {
		this.token = token;
	}

	public int getUid() {
		return uid;
	}

	public void setUid(int uid) {
		this.uid = uid;
	}

	public long getExpire() {
		return expire;
	}

	public void setExpire(long expire) {
		this.expire = expire;
	}


}
