package com.cyvatix.modules.async;

import com.cyvatix.models.async.AsyncUser;

import org.apache.http.HttpEntity;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * 所有同步服务器请求的基类：sendRequest发送请求，analyticsResponse读取返回的JSON对象，
 * 取出状态码（字段"status"，0为成功），再交给praserResponse解析数据字段。
 */
public abstract class AsyncBaseRequest {

	//name of the status field in every JSON response
	public static final String STATUS_KEY = "status";

	// -1: no response or the body is not a JSON object
	private int statusCode = -1;

	public AsyncBaseRequest() {
	}

	public abstract HttpEntity sendRequest();

	public abstract Object praserResponse(JSONObject json);

	/**
	 * Sends the request and parses the answer. praserResponse is called with the response root,
	 * or with null when there is none, whatever the status code is.
	 */
	public void analyticsResponse() {
		statusCode = -1;
		JSONObject json = null;
		try {
			HttpEntity entity = sendRequest();
			if (entity != null) {
				json = new JSONObject(EntityUtils.toString(entity, "UTF-8"));
				statusCode = json.optInt(STATUS_KEY, -1);
			}
		} catch (Exception e) {
			json = null;
		}
		try {
			praserResponse(json);
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
	}

	public int getStatusCode() {
		return statusCode;
	}

	/**
	 * Posts the user's uid and token, then the given names and values in turn, to the api path,
	 * where only the status code of the answer matters; returns that code.
	 */
	public static int postForStatus(String api, AsyncUser user, String... namesAndValues) {
		final HttpApiPost apiPost = new HttpApiPost(HttpApiConst.ASYNC_REQUEST_MAIN_URL + api);
		apiPost.addApiParams("uid", String.valueOf(user.getUserId()));
		apiPost.addApiParams("token", user.getTokenString());
		for (int i = 0; i + 1 < namesAndValues.length; i += 2) {
			apiPost.addApiParams(namesAndValues[i], namesAndValues[i + 1]);
		}
		AsyncBaseRequest request = new AsyncBaseRequest() {
			@Override
			public HttpEntity sendRequest() {
				return apiPost.postData();
			}

			@Override
			public Object praserResponse(JSONObject json) {
				return null;
			}
		};
		request.analyticsResponse();
		return request.getStatusCode();
	}

	// A missing object or key gives "", numbers come back as their text
	protected String getResponseValueFromJson(String key, JSONObject obj) {
		if (obj == null || obj.isNull(key)) {
			return "";
		}
		return String.valueOf(obj.opt(key));
	}

	protected int getResponseValueFromJson(String key, JSONObject obj, int defaultValue) {
		if (obj == null) {
			return defaultValue;
		}
		return obj.optInt(key, defaultValue);
	}
}
