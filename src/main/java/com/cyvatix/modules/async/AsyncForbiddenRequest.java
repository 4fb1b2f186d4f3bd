/*
 * Posts a block operation to the server as uid, token, type and id form fields. The reply body
 * holds nothing this request keeps, so callers judge the outcome only by the base request's status
 * code.
 */
package com.cyvatix.modules.async;

import org.apache.http.HttpEntity;
import org.json.JSONObject;

/**
 * 超级用户的屏蔽操作。type: 0、2 推荐日记（id为nid），1 评论（id为评论id），4 用户（id为用户id）。
 */
public class AsyncForbiddenRequest extends AsyncBaseRequest {

	private String uid;
	private String token;
	private int operType;
	private String id;

	public AsyncForbiddenRequest(String uid, String token, int operType, String id) {
		this.uid = uid;
		this.token = token;
		this.operType = operType;
		this.id = id;
	}

	@Override
	public HttpEntity sendRequest() {
		HttpApiPost apiPost = new HttpApiPost(HttpApiConst.ASYNC_REQUEST_MAIN_URL + HttpApiConst.ASYNC_FORBIDDEN);
		apiPost.addApiParams("uid", uid);
		apiPost.addApiParams("token", token);
		// The type goes out as decimal text, so 4 becomes "4".
		apiPost.addApiParams("type", String.valueOf(operType));
		apiPost.addApiParams("id", id);
		return apiPost.postData();
	}

	@Override
	public Object praserResponse(JSONObject jsonResponse) {
		// Only the status code matters.
		return null;
	}
}
