/*
 * Parses Sina Weibo API replies. It reads one top-level field, tells which error codes need a new
 * authorization, and turns a comments reply into Weibo_comment rows tied to a memo. Each method
 * builds its own JSONObject and SimpleDateFormat, so the class keeps no shared state.
 */
package com.cyvatix.utils;

import com.cyvatix.models.db.Memo_weibo;
import com.cyvatix.models.db.Weibo_comment;
import com.cyvatix.modules.share.HttpCommentStatus;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Vector;

/**
 * 新浪微博接口返回的JSON解析。
 */
public class WeiboSinaUtil {

	// 新浪的时间格式，如 "Wed Jun 01 00:50:25 +0800 2011"
	private static final String SINA_TIME_FORMAT = "EEE MMM dd HH:mm:ss Z yyyy";

	/**
	 * 顶层字段的值；字段不存在时为空串，json无法解析时为null。
	 */
	public static String getResponseValue(String key, String json) {
		try {
			return new JSONObject(json).optString(key);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * 授权失效、过期或被撤销的错误码，需要重新授权。
	 */
	public static boolean isNeedReOauth(int errorCode) {
		switch (errorCode) {
		case 21301: // auth faild
		case 21314: // token used
		case 21315: // token expired
		case 21316: // token revoked
		case 21317: // token rejected
		case 21319: // accessor was revoked
		case 21327: // expired token
		case 21332: // invalid access token
			return true;
		default:
			return false;
		}
	}

	/**
	 * comments/show 的结果转成评论行（类型sina，时间为毫秒）；无法解析时返回null。
	 */
	public static Vector<Weibo_comment> getWeiboComments(String response, Memo_weibo memo_weibo,
			HttpCommentStatus status, String memoUUid) {
		Vector<Weibo_comment> comments = new Vector<Weibo_comment>();
		try {
			JSONArray array = new JSONObject(response).getJSONArray("comments");
			// Locale.US keeps the English day and month names parseable whatever the device
			// language is.
			SimpleDateFormat format = new SimpleDateFormat(SINA_TIME_FORMAT, Locale.US);
			// With no memo or no memo id, the rows get memo id -1 and an empty weibo id.
			Integer memoId = (memo_weibo == null || memo_weibo.getMemoId() == null) ? -1 : memo_weibo.getMemoId();
			String weiboId = memo_weibo == null ? "" : StringUtils.notNullString(memo_weibo.getWeiboSinaKey());
			for (int i = 0; i < array.length(); i++) {
				JSONObject item = array.getJSONObject(i);
				JSONObject user = item.optJSONObject("user");
				long time;
				try {
					// A missing created_at gives "", which throws ParseException just as a
					// malformed date does. Either way the current time is used, so one bad date
					// does not drop the comment.
					time = format.parse(item.optString("created_at")).getTime();
				} catch (ParseException e) {
					time = System.currentTimeMillis();
				}
				// The id prefers the string idstr and falls back to the numeric id as text. A
				// comment without a user gets an empty name and avatar.
				comments.add(new Weibo_comment(memoId, weiboId,
						item.optString("idstr", item.optString("id")),
						user == null ? "" : user.optString("screen_name"),
						item.optString("text"), String.valueOf(time),
						user == null ? "" : user.optString("profile_image_url"),
						Weibo_comment.TYPE_SINA, memoUUid));
			}
		} catch (JSONException e) {
			// Any JSON error, including a missing comments array, discards the rows already
			// parsed.
			return null;
		}
		return comments;
	}
}
