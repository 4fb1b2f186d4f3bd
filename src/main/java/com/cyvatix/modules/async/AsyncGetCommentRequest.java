/*
 * Fetches one page of comments for a recommended note by a GET of nid, page and size. It parses
 * the reply into Weibo_comment objects and works out whether more pages remain. The getters hold
 * results only after praserResponse has run. On a non-zero status or null reply they keep their
 * initial values: no comments, count 0, final page.
 */
package com.cyvatix.modules.async;

import com.cyvatix.models.db.Weibo_comment;

import java.util.Vector;

import org.apache.http.HttpEntity;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 按页获取推荐日记的评论（页码从1开始）。返回 count（评论总数）和 comments 列表，
 * 每条评论有 id、uid、content、inputtime（秒）、avatar（头像完整URL）。
 */
public class AsyncGetCommentRequest extends AsyncBaseRequest {

	public static final int PAGE_SIZE = 20;

	private int page;
	private String nid;
	private int mCount = 0;
	/**
	 * Starts true, so a failed or unparsed reply reads as the last page and paging stops.
	 */
	private boolean isFinalPage = true;
	private Vector<Weibo_comment> comments = new Vector<Weibo_comment>();

	public AsyncGetCommentRequest(int page, String nid) {
		this.page = page;
		this.nid = nid;
	}

	@Override
	public HttpEntity sendRequest() {
		HttpApiGet apiGet = new HttpApiGet(HttpApiConst.ASYNC_REQUEST_MAIN_URL + HttpApiConst.ASYNC_GET_COMMENTS);
		apiGet.addApiParams("nid", nid);
		apiGet.addApiParams("page", String.valueOf(page));
		apiGet.addApiParams("size", String.valueOf(PAGE_SIZE));
		return apiGet.getData();
	}

	@Override
	public Object praserResponse(JSONObject jsonResponse) {
		if (getStatusCode() != 0 || jsonResponse == null) {
			return null;
		}
		mCount = getResponseValueFromJson("count", jsonResponse, 0);
		JSONArray commentArray = jsonResponse.optJSONArray("comments");
		// A missing comments array counts as an empty page and leaves the list empty.
		int length = commentArray == null ? 0 : commentArray.length();
		for (int i = 0; i < length; i++) {
			JSONObject item = commentArray.optJSONObject(i);
			// built like the comment the detail screen adds after posting one
			comments.add(new Weibo_comment(-2, "0",
					getResponseValueFromJson("id", item),
					getResponseValueFromJson("uid", item),
					getResponseValueFromJson("content", item),
					getResponseValueFromJson("inputtime", item),
					getResponseValueFromJson("avatar", item), Weibo_comment.TYPE_JIJI, nid));
		}
		// Paging ends when the page came back short or the pages fetched cover the count. With
		// count 45, page 2 returns 20 items and 40 < 45, so it is not final. Page 3 returns 5
		// items, so it is final.
		isFinalPage = length < PAGE_SIZE || page * PAGE_SIZE >= mCount;
		return null;
	}

	public boolean isFinalPage() {
		return isFinalPage;
	}

	public Vector<Weibo_comment> getComments() {
		return comments;
	}

	public int getmCount() {
		return mCount;
	}
}
