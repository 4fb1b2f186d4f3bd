/*
 * Fetches one page of recommended notes and turns each JSON item into a RecommendNotes object.
 * sendRequest passes page and size as GET query parameters. praserResponse builds a new
 * HttpRequestResults on every call: on status 0 with a body it fills the list from the "notes"
 * array, and otherwise it records the status. It then keeps the result for getResults and also
 * returns it.
 */
package com.cyvatix.modules.async;

import com.cyvatix.models.db.RecommendNotes;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AsyncRecommendNotesRequest extends AsyncBaseRequest {

	private int pageNum;
	private int pageSize;

	/**
	 * Null until praserResponse runs, then replaced on each call.
	 */
	private HttpRequestResults results;

	public AsyncRecommendNotesRequest(int pageNum,int pageSize){
		this.pageNum = pageNum;
		this.pageSize = pageSize;
	}

	@Override
	public HttpEntity sendRequest() {
		HttpApiGet doGet = new HttpApiGet(HttpApiConst.ASYNC_REQUEST_MAIN_URL + HttpApiConst.ASYNC_GET_RECNOTES);
		doGet.addApiParams("page", String.valueOf(pageNum));
		doGet.addApiParams("size", String.valueOf(pageSize));
		HttpEntity entity = doGet.getData();
		return entity;
	}

	@Override
	public Object praserResponse(JSONObject object) {
		HttpRequestResults results = new HttpRequestResults();
		int status = getStatusCode();

		// On success, status stays 0 and the list is new; on failure, the list stays null and
		// status holds the code, so callers can test either one.
		if(status == 0 && object != null) {
			results.recommendNotes  = new ArrayList<RecommendNotes>();

			JSONArray taArray = object.optJSONArray("notes");
			int length = taArray.length();
			for(int i=0;i<length;i++){
				JSONObject jsonObjectItem = (JSONObject) taArray.opt(i);
				String nid = getResponseValueFromJson("nid",jsonObjectItem);
				// A missing mood becomes 4 and a missing weather becomes 0 through the overload
				// with a default.
				int mood = getResponseValueFromJson("mood", jsonObjectItem, 4);
				int weather = getResponseValueFromJson("weather", jsonObjectItem, 0);
				String createTime = getResponseValueFromJson("create_time", jsonObjectItem);
				String updateTime = getResponseValueFromJson("update_time", jsonObjectItem);
				String content = getResponseValueFromJson("content", jsonObjectItem);
				String title = getResponseValueFromJson("title", jsonObjectItem);

				// If "photos" (or "social" below) is missing, getJSONObject throws, the trace is
				// printed and the variable stays null, and that null is passed on to the lookups
				// that follow.
				JSONObject jsonObjectPhoto =null;
				try {
					jsonObjectPhoto = jsonObjectItem.getJSONObject("photos");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				String photoUrl = getResponseValueFromJson("photo_url", jsonObjectPhoto);

				String thumbUrl = getResponseValueFromJson("thumb", jsonObjectPhoto);
				String nickname = getResponseValueFromJson("nickname", jsonObjectItem);
				String avatar = getResponseValueFromJson("avatar", jsonObjectItem);
				String favorcount = getResponseValueFromJson("favorcount", jsonObjectItem);
				String commentnum = getResponseValueFromJson("comment_num", jsonObjectItem);
				JSONObject jsonObjectSocial = null;
				try {
					jsonObjectSocial = jsonObjectItem.getJSONObject("social");
				} catch (JSONException e) {
					e.printStackTrace();
				}

				// Counts arrive as strings, and anything that does not parse as an int, such as
				// null or "12a", leaves the count at 0.
				int favor = 0;
				try{
					favor = Integer.parseInt(favorcount);
				}catch(Exception e){}

				int comment_num = 0;
				try{
					comment_num = Integer.parseInt(commentnum);
				}catch(Exception e){}

				String sinaKey = getResponseValueFromJson("weibo_sina", jsonObjectSocial);

				String tencKey = getResponseValueFromJson("weibo_tc", jsonObjectSocial);

				RecommendNotes recommendNote = new RecommendNotes(
						nid,
						content,
						title,
						nickname,
						createTime,
						updateTime,
						photoUrl,
						avatar,
						thumbUrl,
						mood, weather,
						favor,comment_num);
				// The two social keys are set through setters because the constructor does not
				// take them.
				recommendNote.setWeiboSinaKey(sinaKey);
				recommendNote.setWeiboTencentKey(tencKey);
				results.recommendNotes.add(recommendNote);
			}
		} else {
			results.status = status;
		}
		this.results = results;
		return results;
	}

	public HttpRequestResults getResults() {
		return this.results;
	}

	/**
	 * http请求处理后返回的结果
	 */
	public class HttpRequestResults {
		/** 状态码 */
		private int status;
		/** 返回得到的推荐日记 */
		private List<RecommendNotes> recommendNotes;

		/**
		 * Used by praserResponse, which then writes status and recommendNotes directly, since the
		 * class is inner.
		 */
		public HttpRequestResults() {
		}

		public HttpRequestResults(int status, List<RecommendNotes> recommendNotes) {
			this.status = status;
			this.recommendNotes = recommendNotes;
		}

		public int getStatus() {
			return status;
		}

		public void setStatus(int status) {
			this.status = status;
		}

		public List<RecommendNotes> getRecommendNotes() {
			return recommendNotes;
		}

		public void setRecommendNotes(List<RecommendNotes> recommendNotes) {
			this.recommendNotes = recommendNotes;
		}
	}
}
