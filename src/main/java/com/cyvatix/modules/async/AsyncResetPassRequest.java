/*
 * Asks the async server to reset a password by posting only the email address; praserResponse
 * stores nothing and returns null.
 */
package com.cyvatix.modules.async;

import org.apache.http.HttpEntity;
import org.json.JSONObject;

public class AsyncResetPassRequest extends AsyncBaseRequest {

	private String email;

	public AsyncResetPassRequest(String email){
		this.email = email;
	}

	@Override
	public HttpEntity sendRequest() {
		HttpApiPost doPost = new HttpApiPost(HttpApiConst.ASYNC_REQUEST_MAIN_URL + HttpApiConst.ASYNC_RESET_PASS);
		doPost.addApiParams("email", this.email);
		HttpEntity entity = doPost.postData();
		return entity;
	}

	@Override
	public Object praserResponse(JSONObject object) {
		return null;
	}

}
