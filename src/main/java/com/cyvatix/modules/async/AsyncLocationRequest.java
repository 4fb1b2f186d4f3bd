/*
 * Wraps the three location sync calls to the async server: fetch changes since a time, delete one
 * location, and upload location data. The operation is fixed by the constructor's OPERATION_TYPE_*
 * value, and the caller fills the matching set*OptParams method before sendRequest builds a GET
 * for a fetch or a POST otherwise. Once a response arrives, praserResponse stores the server's
 * sync count and last update time and, for a fetch, the returned location items. Results are read
 * through the getters, because praserResponse returns null.
 */
package com.cyvatix.modules.async;

import java.util.Vector;

import org.apache.http.HttpEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AsyncLocationRequest extends AsyncBaseRequest {

	/**
	 * These values pick the branch in both sendRequest and praserResponse; any other value makes
	 * sendRequest return null and praserResponse store nothing.
	 */
	public static final int OPERATION_TYPE_GET = 0;
	public static final int OPERATION_TYPE_DELETE = 1;
	public static final int OPERATION_TYPE_UPDATE = 2;

	/**
	 * Filled only by a fetch and cleared at the start of each fetch parse, so it holds just the
	 * latest reply's items.
	 */
	private Vector<JSONObject> locGetObjects;
	private long locGetSyncCount;
	private long newLastUpdateTime;

	/**
	 * Request inputs; each setter writes only the fields its operation sends, so fields set for
	 * another operation keep their earlier values.
	 */
	private int uid;
	private String token;
	private long lastUpdateTime;
	private String lid;
	private long syncCount;
	private String asyncLocations;

	private int operateType;

	/**
	 * The operation cannot be changed later, so a different call needs a new instance.
	 */
	public AsyncLocationRequest(int operationType){
		this.locGetObjects = new Vector<JSONObject>();
		this.operateType = operationType;
	}

	public void setGetOptParams(int uid, String token, long lastUpdateTime){
		this.uid = uid;
		this.token = token;
		this.lastUpdateTime = lastUpdateTime;
	}

	public void setDeleteOptParams(int uid, String token, String lid, long syncCount){
		this.uid = uid;
		this.token = token;
		this.lid = lid;
		this.syncCount = syncCount;
	}

	public void setUpdateOptParams(int uid, String token, long syncCount, String datas){
		this.uid = uid;
		this.token = token;
		this.asyncLocations = datas;
		this.syncCount = syncCount;
	}

	@Override
	public HttpEntity sendRequest() {
		HttpApiPost doPost = null;
		HttpApiGet doGet = null;
		HttpEntity entity = null;
		if(this.operateType == AsyncLocationRequest.OPERATION_TYPE_GET){
			doGet = new HttpApiGet(HttpApiConst.ASYNC_REQUEST_MAIN_URL + HttpApiConst.ASYNC_GET_LOCATION_STATUS);
			doGet.addApiParams("uid", String.valueOf(uid));
			// String.valueOf on a null token sends the text "null".
			doGet.addApiParams("token", String.valueOf(token));
			doGet.addApiParams("last_update_time", String.valueOf(lastUpdateTime));
			entity = doGet.getData();
		}else if(this.operateType == AsyncLocationRequest.OPERATION_TYPE_DELETE){
			doPost = new HttpApiPost(HttpApiConst.ASYNC_REQUEST_MAIN_URL + HttpApiConst.ASYNC_GET_LOCATION_DELETE);
			doPost.addApiParams("uid", String.valueOf(uid));
			doPost.addApiParams("token", String.valueOf(token));
			doPost.addApiParams("lid", lid);
			// Location calls use the key sync_count_l, while the notes request sends sync_count.
			doPost.addApiParams("sync_count_l", String.valueOf(syncCount));
			entity = doPost.postData();
		}else if(this.operateType == AsyncLocationRequest.OPERATION_TYPE_UPDATE){
			doPost = new HttpApiPost(HttpApiConst.ASYNC_REQUEST_MAIN_URL + HttpApiConst.ASYNC_GET_LOCATION_UPDATE);
			doPost.addApiParams("uid", String.valueOf(uid));
			doPost.addApiParams("token", String.valueOf(token));
			doPost.addApiParams("sync_count_l", String.valueOf(syncCount));
			doPost.addApiParams("location", asyncLocations);
			entity = doPost.postData();
		}
		return entity;
	}

	@Override
	public Object praserResponse(JSONObject object) {
		// Nothing is parsed unless the base status code is 0 and a body is present; otherwise the
		// previous results stay.
		if(this.getStatusCode() == 0 && object != null){
			if(this.operateType == AsyncLocationRequest.OPERATION_TYPE_GET){
				this.locGetObjects.clear();
				try {
					// getLong throws if the key is missing or not numeric, and the catch skips the
					// remaining steps; for a fetch the list has already been cleared, so it stays
					// empty.
					this.locGetSyncCount = object.getLong("sync_count_l");
					this.newLastUpdateTime = object.getLong("last_update_time");
					JSONArray taArray = object.optJSONArray("data");
					int length = taArray.length();
					// Each element is cast to JSONObject and appended in array order.
					for(int i=0;i<length;i++){
						JSONObject jsonObjectItem = (JSONObject) taArray.opt(i);
						locGetObjects.add(jsonObjectItem);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}else if(this.operateType == AsyncLocationRequest.OPERATION_TYPE_DELETE){
				try {
					this.locGetSyncCount = object.getLong("sync_count_l");
					this.newLastUpdateTime = object.getLong("last_update_time");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}else if(this.operateType == AsyncLocationRequest.OPERATION_TYPE_UPDATE){
				try {
					this.locGetSyncCount = object.getLong("sync_count_l");
					this.newLastUpdateTime = object.getLong("last_update_time");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		// Always null; callers read getLocGetObjects, getLocGetSyncCount and getNewLastUpdateTime
		// instead.
		return null;
	}

	public Vector<JSONObject> getLocGetObjects() {
		return locGetObjects;
	}

	public long getLocGetSyncCount() {
		return locGetSyncCount;
	}

	public long getNewLastUpdateTime() {
		return newLastUpdateTime;
	}

}
