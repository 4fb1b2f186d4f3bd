/*
 * Logs a user in with email and password and keeps the session details from the reply. sendRequest
 * posts the credentials plus a signature, and praserResponse fills token, uid, expiry and the
 * profile fields only when the base status code is 0 and a body is present.
 */
package com.cyvatix.modules.async;

import org.apache.http.HttpEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class AsyncLoginRequest extends AsyncBaseRequest {

	private int typeid = 0;
	private String email;
	private String password;

	private String nickName;
	private String token;
	private int uid;
	private long expire;
	private String avatar;


	public AsyncLoginRequest(String email, String password){
		this.email = email;
		this.password = password;
	}

	@Override
	public HttpEntity sendRequest() {
		HttpApiPost doPost = new HttpApiPost(HttpApiConst.ASYNC_REQUEST_MAIN_URL + HttpApiConst.ASYNC_LOGIN);
		doPost.addApiParams("email", email);
		doPost.addApiParams("pswd", password);
		// sign is generated after email and pswd are added, so it stays the last parameter in the
		// post.
		doPost.addApiParams("sign", doPost.generateSignKey());
		HttpEntity entity = doPost.postData();
		return entity;
	}

	@Override
	public Object praserResponse(JSONObject object) {
		if(this.getStatusCode() == 0 && object != null){
			try {
				// Keys are read in order, and a missing one stops the rest: without "userInfo",
				// for example, token, uid and expire are stored but nickName, avatar and typeid
				// keep their earlier values.
				this.token = object.getString("token");
				this.uid = object.getInt("uid");
				this.expire = object.getLong("expired_in");
				JSONObject userInfoJsonObject = object.getJSONObject("userInfo");
				this.nickName = userInfoJsonObject.getString("nickname");
				this.avatar = userInfoJsonObject.getString("avatar");
				this.typeid = userInfoJsonObject.getInt("typeid");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	public String getEmail() {
		return email;
	}

	public String getNickName() {
		return nickName;
	}

	public String getToken() {
		return token;
	}

	public int getUid() {
		return uid;
	}

	public long getExpire() {
		return expire;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	/**
	 * typeid starts at 0, so this is true only after a parse that read typeid 1.
	 */
	public boolean isSuperUser() {
		return typeid == 1;
	}
}
