package com.weibo.sdk.android.api;

import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.net.RequestListener;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Sina Weibo SDK's statuses API: posting with a picture measures the picture
 * and keeps the post here; the reply is the post's JSON with an id made from the request.
 */
public class StatusesAPI extends WeiboAPI {

	private static final List<String> sPosts = new ArrayList<String>();

	public StatusesAPI(Oauth2AccessToken accessToken) {
		super(accessToken);
	}

	/** The posts made so far, oldest first, as the JSON each reply carried. */
	public static List<String> getPosts() {
		synchronized (sPosts) {
			return new ArrayList<String>(sPosts);
		}
	}

	/** A missing picture gives onIOException; lat and lon may be empty. */
	public void upload(final String content, final String file, final String lat,
			final String lon, RequestListener listener) {
		request("statuses/upload.json", new Call() {
			@Override
			public JSONObject run() throws IOException, JSONException {
				long picSize = Files.size(Paths.get(file));
				long id = System.currentTimeMillis() * 1000
						+ Math.abs((content + picSize).hashCode() % 1000);
				JSONObject post = new JSONObject().put("id", id).put("idstr", String.valueOf(id))
						.put("text", content).put("pic_size", picSize).put("lat", lat)
						.put("lon", lon);
				synchronized (sPosts) {
					sPosts.add(post.toString());
				}
				return post;
			}
		}, listener);
	}
}
