/*
 * Fetches one user's sync counters. sendRequest sends a GET with uid and token to the sync status
 * endpoint. praserResponse copies the note, location and withTa counts from the reply into fields
 * that the getters read, and it always returns null.
 */
package com.cyvatix.modules.async;

import org.apache.http.HttpEntity;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 请求直接传递用户信息，最后接收处理返回的同步计数。
 */
public class AsyncStatusRequest extends AsyncBaseRequest {

	private int uid = 0;
	private String token = "";
	private int noteSyncCount = 0;
	private int locationSyncCount = 0;
	private int withTaSyncCount = 0;
	
	public AsyncStatusRequest(int uid_, String token_){
		this.uid = uid_;
		this.token = token_;
	}
	
	public int getUid() {
		return uid;
	}

	public void setUid(int uid) {
		this.uid = uid;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}
	
	public int getNoteSyncCount() {
		return noteSyncCount;
	}

	public int getLocationSyncCount() {
		return locationSyncCount;
	}
	
	public int getWithTaSyncCount() {
		return withTaSyncCount;
	}

	
	@Override
	public HttpEntity sendRequest() {
		HttpApiGet apiGet = new HttpApiGet(HttpApiConst.ASYNC_REQUEST_MAIN_URL + HttpApiConst.ASYNC_GET_SYNCCOUNT_STATUS);
			apiGet.addApiParams("uid", String.valueOf(uid));
			apiGet.addApiParams("token", String.valueOf(token));
			return apiGet.getData();
		}

	@Override
	public Object praserResponse(JSONObject jsonResponse) {
		
		// A nonzero status code or a null reply leaves the counts as they were, which is 0 on a
		// fresh instance.
		if(getStatusCode() != 0 || jsonResponse == null){
			return null;
		}
		
		try {
			// A missing key throws and stops the later reads, so a reply lacking sync_count_l
			// updates only the note count.
			noteSyncCount = jsonResponse.getInt("sync_count");
			locationSyncCount = jsonResponse.getInt("sync_count_l");
			withTaSyncCount = jsonResponse.getInt("sync_count_t");
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return null;
	}
}
