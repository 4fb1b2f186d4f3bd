package com.cyvatix.threads;

import com.cyvatix.models.async.AsyncUser;
import com.cyvatix.models.others.Setting;
import com.cyvatix.modules.async.AsyncBaseRequest;
import com.cyvatix.modules.async.HttpApiConst;
import com.cyvatix.modules.async.HttpApiPost;

import org.apache.http.HttpEntity;
import org.json.JSONObject;

/**
 * 通知服务器收藏一篇推荐日记（收藏数加一），使用缓存用户的id和token。
 */
public class RecommendNotesFavorThread extends Thread {

	private String nid;

	public RecommendNotesFavorThread(String nid) {
		this.nid = nid;
	}

	@Override
	public void run() {
		super.run();
		final AsyncUser asyncUser = Setting.getAsyncUserCache();
		AsyncBaseRequest request = new AsyncBaseRequest() {
			@Override
			public HttpEntity sendRequest() {
				HttpApiPost apiPost = new HttpApiPost(HttpApiConst.ASYNC_REQUEST_MAIN_URL + HttpApiConst.ASYNC_NOTES_FAVOR);
				apiPost.addApiParams("uid", String.valueOf(asyncUser.getUserId()));
				apiPost.addApiParams("token", asyncUser.getTokenString());
				apiPost.addApiParams("nid", nid);
				return apiPost.postData();
			}

			@Override
			public Object praserResponse(JSONObject json) {
				// Only the status code matters.
				return null;
			}
		};
		request.analyticsResponse();
	}
}
