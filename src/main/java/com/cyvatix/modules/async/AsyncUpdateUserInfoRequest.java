/*
 * Posts a profile update for a user, sending avatar and nickname only when they hold text, plus
 * uid and token, and ignores the reply body.
 */
package com.cyvatix.modules.async;

import com.cyvatix.utils.StringUtils;

import org.apache.http.HttpEntity;
import org.json.JSONObject;

/**
 * 请求直接传递用户信息，提交头像和昵称的修改。
 */
public class AsyncUpdateUserInfoRequest extends AsyncBaseRequest {

	private String avatar = "";
	private String nickName = "";
	private String token = "";
	private String uid = "";
	
	public AsyncUpdateUserInfoRequest(String avatar, String nickName, String token, String uid){
		this.avatar = avatar;
		this.nickName = nickName;
		this.token = token;
		this.uid = uid;
	}
	
	@Override
	public HttpEntity sendRequest() {

		HttpApiPost httpApiPost = new HttpApiPost(HttpApiConst.ASYNC_REQUEST_MAIN_URL + HttpApiConst.ASYNC_UPDATE_INFO);
		
		//only send the fields that are given
		if(!StringUtils.isNullOrEmpty(avatar)){
			httpApiPost.addApiParams("avatar", avatar);
		}
		
		if(!StringUtils.isNullOrEmpty(nickName)){
			httpApiPost.addApiParams("nickname", nickName);
		}
		
		// uid and token are added after the optional fields, so they are always the last two form
		// parameters.
		httpApiPost.addApiParams("uid", uid);
		httpApiPost.addApiParams("token", token);
		
		return httpApiPost.postData();
	}

	@Override
	public Object praserResponse(JSONObject jsonResponse) {
		// Nothing from the reply is stored; this method always returns null.
		return null;
	}
}
