package com.weibo.sdk.android.api;

import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.net.RequestListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for the Sina Weibo SDK's comments API: commenting on a post, or replying to one of its
 * comments, answers the new comment's JSON with an id made from the request, and keeps it for the
 * process; show answers a post's kept comments, newest first.
 */
public class CommentsAPI extends WeiboAPI {

	/** Per post id, oldest first. */
	private static final Map<Long, List<JSONObject>> sComments = new HashMap<Long, List<JSONObject>>();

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

	/** Comments with ids from sinceId (exclusive) to maxId (inclusive; 0 for no bound). */
	public void show(final long id, final long sinceId, final long maxId, final int count,
			final int page, AUTHOR_FILTER filter, RequestListener listener) {
		request("comments/show.json", new Call() {
			@Override
			public JSONObject run() throws JSONException {
				JSONArray shown = new JSONArray();
				int skip = (page - 1) * count;
				synchronized (sComments) {
					List<JSONObject> all = sComments.containsKey(id) ? sComments.get(id) : new ArrayList<JSONObject>();
					for (int i = all.size() - 1; i >= 0 && shown.length() < count; i--) {
						long cid = all.get(i).getLong("id");
						if (cid > sinceId && (maxId == 0 || cid <= maxId) && skip-- <= 0) {
							shown.put(all.get(i));
						}
					}
				}
				return new JSONObject().put("comments", shown).put("total_number", shown.length());
			}
		}, listener);
	}

	private JSONObject comment(String text, long statusId) throws JSONException {
		long id = System.currentTimeMillis() * 1000
				+ Math.abs((text + statusId).hashCode() % 1000);
		// the token begins with the user's id
		String uid = mAccessToken.getToken().split("\\.")[0];
		JSONObject comment = new JSONObject().put("id", id).put("idstr", String.valueOf(id)).put("text", text)
				.put("created_at", new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US).format(new Date()))
				.put("user", new JSONObject().put("id", uid).put("screen_name", "weibo" + uid).put("profile_image_url", ""))
				.put("status", new JSONObject().put("id", statusId)
						.put("idstr", String.valueOf(statusId)));
		synchronized (sComments) {
			if (!sComments.containsKey(statusId)) {
				sComments.put(statusId, new ArrayList<JSONObject>());
			}
			sComments.get(statusId).add(comment);
		}
		return comment;
	}
}
