package com.tencent.weibo.api;

import com.tencent.weibo.oauthv2.OAuthV2;

import org.json.JSONObject;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Tencent Weibo SDK's post API (t/*): posting with a picture measures the
 * picture and keeps the post here; the reply's data holds an id made from the request. A
 * comment on a post (t/comment) or a reply to one (t/reply) answers the same way.
 */
public class TAPI extends BasicAPI {

	private static final List<String> sPosts = new ArrayList<String>();

	public TAPI(String oauthVersion) {
		super(oauthVersion);
	}

	/** The posts made so far, oldest first, as {"id", "text", "pic_size", "clientip"} JSON. */
	public static List<String> getPosts() {
		synchronized (sPosts) {
			return new ArrayList<String>(sPosts);
		}
	}

	/** The reply is JSON whatever format asks; a missing picture throws. */
	public String addPic(OAuthV2 oauth, String format, String content, String clientip,
			String picpath) throws Exception {
		String failure = checkOAuth(oauth);
		if (failure != null) {
			return failure;
		}
		long picSize = Files.size(Paths.get(picpath));
		long now = System.currentTimeMillis();
		String id = String.valueOf(now * 1000 + Math.abs((content + picSize).hashCode() % 1000));
		synchronized (sPosts) {
			sPosts.add(new JSONObject().put("id", id).put("text", content)
					.put("pic_size", picSize).put("clientip", clientip).toString());
		}
		return success(new JSONObject().put("id", id).put("time", now / 1000));
	}

	/** Comments on the post reid. */
	public String comment(OAuthV2 oauth, String format, String content, String clientip,
			String reid) throws Exception {
		return answer(oauth, content, reid);
	}

	/** Replies to the post or comment reid. */
	public String reply(OAuthV2 oauth, String format, String content, String clientip,
			String reid) throws Exception {
		return answer(oauth, content, reid);
	}

	private String answer(OAuthV2 oauth, String content, String reid) throws Exception {
		String failure = checkOAuth(oauth);
		if (failure != null) {
			return failure;
		}
		long now = System.currentTimeMillis();
		String id = String.valueOf(now * 1000 + Math.abs((content + reid).hashCode() % 1000));
		return success(new JSONObject().put("id", id).put("time", now / 1000));
	}
}
