package com.weibo.sdk.android.api;

import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.net.RequestListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Sina Weibo SDK's comments API: commenting on a post, or replying to one of its
 * comments, answers the new comment's JSON with an id made from the request.
 */
public class CommentsAPI extends WeiboAPI {

	public CommentsAPI(Oauth2AccessToken accessToken) {
		super(accessToken);
	}

	public void create(final String comment, final long id, final boolean commentOri,
			RequestListener listener) {
		request("comments/create.json", new Call() {
			@Override
			public JSONObject run() throws JSONException {
				return comment(comment, id);
			}
		}, listener);
	}

	public void reply(final long cid, final long id, final String comment,
			final boolean withoutMention, final boolean commentOri, RequestListener listener) {
		request("comments/reply.json", new Call() {
			@Override
			public JSONObject run() throws JSONException {
				return comment(comment, id).put("reply_comment",
						new JSONObject().put("id", cid).put("idstr", String.valueOf(cid)));
			}
		}, listener);
	}

	private static JSONObject comment(String text, long statusId) throws JSONException {
		long id = System.currentTimeMillis() * 1000
				+ Math.abs((text + statusId).hashCode() % 1000);
		return new JSONObject().put("id", id).put("idstr", String.valueOf(id)).put("text", text)
				.put("status", new JSONObject().put("id", statusId)
						.put("idstr", String.valueOf(statusId)));
	}
}
