package com.qiniu.qbox.auth;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Stand-in for the Qiniu qbox SDK's HTTP client: it speaks a small storage protocol to the
 * stand-in server at the address in the system property jiji.server (default
 * http://storage.example). The whole protocol ({base} = jiji.server, no trailing slash):
 *
 *   PUT  {base}/qiniu/{bucket}/{key}   store a file. Body: the file's bytes (Content-Length set).
 *        Headers: Authorization: UpToken {token} (the upload token; 401 when missing),
 *        Content-Type: the mime type given, else application/octet-stream,
 *        X-Qiniu-Meta: custom meta and X-Qiniu-Callback: callback params (each only when
 *        non-empty; the server may ignore them). Answer: 200 on success (body ignored); a file
 *        stored again under the same key replaces the old one.
 *   HEAD {base}/qiniu/{bucket}/{key}   look a file up. No credentials. Answer: 200 when the key is
 *        stored (Content-Length = its size), 404 when it is not.
 *   GET  {base}/storage/{key}          fetch a stored file's bytes (200, or 404); the app's
 *   GET  {base}/cdn/{key}              avatar host reads the same files.
 *
 * Keys live in one key space: the bucket is part of the upload address but a key names one file
 * whatever the bucket. {bucket} and {key} are URL-encoded path segments.
 */
public abstract class Client {

	private final String mAuthorization;

	protected Client(String authorization) {
		mAuthorization = authorization;
	}

	/** The stand-in server's base address, read on each call. */
	public static String server() {
		return System.getProperty("jiji.server", "http://storage.example");
	}

	public static String encode(String segment) {
		try {
			return URLEncoder.encode(segment, "UTF-8").replace("+", "%20");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Opens a request on {base}{path}, with this client's credentials when it has some. */
	public HttpURLConnection open(String method, String path) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(server() + path).openConnection();
		conn.setRequestMethod(method);
		conn.setConnectTimeout(15000);
		conn.setReadTimeout(30000);
		if (mAuthorization != null) {
			conn.setRequestProperty("Authorization", mAuthorization);
		}
		return conn;
	}
}
