package com.qiniu.qbox.up;

import com.qiniu.qbox.auth.Client;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * Stand-in for the Qiniu qbox SDK's resource service: looks a key up on the stand-in storage
 * with HEAD {base}/qiniu/{bucket}/{key} (protocol in com.qiniu.qbox.auth.Client).
 */
public class RSService {

	private final Client mConn;
	private final String mBucket;

	public RSService(Client conn, String bucket) {
		mConn = conn;
		mBucket = bucket;
	}

	/**
	 * The url is {base}/storage/{key} when the key is stored, else null. attName, the name a
	 * download would be saved under, does not change the address here.
	 */
	public GetRet get(String key, String attName) throws IOException {
		HttpURLConnection conn = mConn.open("HEAD",
				"/qiniu/" + Client.encode(mBucket) + "/" + Client.encode(key));
		try {
			int status = conn.getResponseCode();
			String url = status == 200 ? Client.server() + "/storage/" + Client.encode(key) : null;
			return new GetRet(status, url);
		} finally {
			conn.disconnect();
		}
	}
}
