/*
 * Performs one of three withTa sync calls, chosen by the operation type given at construction: a
 * GET listing entries changed since a time, a POST deleting one entry by tid, or a POST uploading
 * entries as a JSON string. The caller fills the matching setXxxOptParams before sendRequest,
 * which builds the request from those fields. praserResponse then stores the server's new sync
 * count and last update time, and for GET also the returned entries, all read back through the
 * getters.
 */
package com.cyvatix.modules.async;

import java.util.Vector;

import org.apache.http.HttpEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 请求直接传递用户信息，验证用户状态码，最后接收处理返回的请求数据。
 */
public class AsyncTaRequest extends AsyncBaseRequest {

	public static final int OPERATION_TYPE_GET = 0;
	public static final int OPERATION_TYPE_DELETE = 1;
	public static final int OPERATION_TYPE_UPDATE = 2;
	
	private int uid = 0;
	private String tid;
	private String token;
	private long syncCount = 0;
	private long lastUpdateTime = 0;
	//标记操作类型 0：get， 1：delete， 2：update
	private int operateType = 0;
	
	/**
	 * Filled by praserResponse from sync_count_t and last_update_time for every operation type,
	 * not only GET.
	 */
	private long taGetSyncCount = 0;
	private long newLastUpdateTime = 0;
	/**
	 * Holds the data array items of the last parsed GET reply; the getter hands out this same
	 * vector.
	 */
	private Vector<JSONObject> tasGetObjects = new Vector<JSONObject>();
	private String  asyncTas;
	
	public AsyncTaRequest(int operateType){
		this.operateType = operateType;
	}
	
	/**
	 * Only the GET request reads lastUpdateTime; uid and token are set by all three setters, so
	 * calling another setter overwrites them.
	 */
	public void setGetOptParams(int uid, String token, long last_update_time){
		this.uid = uid;
		this.token = token;
		this.lastUpdateTime = last_update_time;
	}
	
	public void setDeleteOptParams(int uid, String token, String tid, long sync_count){
		this.uid = uid;
		this.token = token;
		this.tid = tid;
		this.syncCount = sync_count;
	}
	
	public void setUpdateOptParams(int uid, String token, long syncCount, String jsonTasString){
		this.uid = uid;
		this.token = token;
		this.asyncTas = jsonTasString;
		this.syncCount = syncCount;
	}
	
	@Override
	public HttpEntity sendRequest() {

		HttpEntity httpEntity = null;
		// An operation type other than 0, 1 or 2 matches no branch, and sendRequest returns null.
		if(operateType == OPERATION_TYPE_GET){
			HttpApiGet apiGet = new HttpApiGet(HttpApiConst.ASYNC_REQUEST_MAIN_URL + HttpApiConst.ASYNC_GET_WITHTA_STATUS);
			apiGet.addApiParams("uid", String.valueOf(uid));
			apiGet.addApiParams("token", String.valueOf(token));
			apiGet.addApiParams("last_update_time", String.valueOf(lastUpdateTime));
			httpEntity = apiGet.getData();
		}else if(operateType == OPERATION_TYPE_DELETE){
			HttpApiPost apiPost = new HttpApiPost(HttpApiConst.ASYNC_REQUEST_MAIN_URL + HttpApiConst.ASYNC_GET_WITHTA_DELETE);
			apiPost.addApiParams("uid", String.valueOf(uid));
			apiPost.addApiParams("token", String.valueOf(token));
			apiPost.addApiParams("tid", tid);
			// Delete and update both send the stored syncCount under sync_count_t, the same key
			// the reply carries back.
			apiPost.addApiParams("sync_count_t", String.valueOf(syncCount));
			httpEntity = apiPost.postData();
		}else if(operateType == OPERATION_TYPE_UPDATE){
			HttpApiPost apiPost = new HttpApiPost(HttpApiConst.ASYNC_REQUEST_MAIN_URL + HttpApiConst.ASYNC_GET_WITHTA_UPDATE);
			apiPost.addApiParams("uid", String.valueOf(uid));
			apiPost.addApiParams("token", String.valueOf(token));
			apiPost.addApiParams("sync_count_t", String.valueOf(syncCount));
			apiPost.addApiParams("withta", asyncTas);
			httpEntity = apiPost.postData();
		}
		
		return httpEntity;
	}

	@Override
	public Object praserResponse(JSONObject jsonResponse) {
		
		// A nonzero status code or a null reply leaves the previous counts and entries untouched.
		if(getStatusCode() != 0 || jsonResponse == null){
			return null;
		}
		
		//处理get操作返回的数据
		if(operateType == OPERATION_TYPE_GET){
			
			// Cleared first so that parsing a second GET reply replaces the earlier entries rather
			// than appending to them.
			tasGetObjects.clear();
			
			try {
				// A missing key throws and skips the remaining reads, so a reply without
				// last_update_time updates the sync count but collects no entries.
				taGetSyncCount = jsonResponse.getLong("sync_count_t");
				newLastUpdateTime = jsonResponse.getLong("last_update_time");
				
				JSONArray withTaArray = jsonResponse.optJSONArray("data");
				int taArraySize = withTaArray.length();
				
				for(int index = 0; index < taArraySize; index++){
					
					JSONObject withTaJsonObject = (JSONObject)withTaArray.opt(index);
					tasGetObjects.add(withTaJsonObject);
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}else if(operateType == OPERATION_TYPE_DELETE){
			
			try {
				taGetSyncCount = jsonResponse.getLong("sync_count_t");
				newLastUpdateTime = jsonResponse.getLong("last_update_time");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}else if(operateType == OPERATION_TYPE_UPDATE){
			
			try {
				taGetSyncCount = jsonResponse.getLong("sync_count_t");
				newLastUpdateTime = jsonResponse.getLong("last_update_time");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		
		return null;
	}
	
	public Vector<JSONObject> getTasGetObjects(){
		return tasGetObjects;
	}
	
	public long getTaGetSyncCount() {
		return taGetSyncCount;
	}
	
	public long getNewLastUpdateTime() {
		return newLastUpdateTime;
	}
}
