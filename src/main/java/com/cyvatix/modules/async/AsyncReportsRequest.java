/*
 * Reports one note, identified by the uuid given to the constructor, by posting it with the user
 * id and token of the cached async user. The report content is always empty, and praserResponse
 * stores nothing and returns null.
 */
package com.cyvatix.modules.async;

import com.cyvatix.models.async.AsyncUser;
import com.cyvatix.models.others.Setting;

import org.apache.http.HttpEntity;
import org.json.JSONObject;

public class AsyncReportsRequest extends AsyncBaseRequest {

	private String memouuid;
	private String content;

	private int userId;
	private String token;


	public AsyncReportsRequest(String uuid){
		// The credentials are copied once here, so later changes to the cached user do not reach
		// this instance; a null cache throws NullPointerException in the constructor.
		AsyncUser asyncuser = Setting.getAsyncUserCache();
		this.userId = asyncuser.getUserId();
		this.token = asyncuser.getTokenString();
		this.memouuid = uuid;
		this.content = "";
	}

	@Override
	public HttpEntity sendRequest() {
		HttpApiPost doPost = new HttpApiPost(HttpApiConst.ASYNC_REQUEST_MAIN_URL + HttpApiConst.ASYNC_NOTES_REPORT);
		doPost.addApiParams("uid", String.valueOf(this.userId));
		doPost.addApiParams("token", String.valueOf(this.token));
		doPost.addApiParams("nid", this.memouuid);
		doPost.addApiParams("content", this.content);
		HttpEntity entity = doPost.postData();
		return entity;
	}

	@Override
	public Object praserResponse(JSONObject object) {
		return null;
	}
}
