/*
 * Builds an upload token: scope and an absolute deadline go into a JSON policy, which is
 * Base64-encoded URL-safe without line breaks, signed with HMAC-SHA1 under the secret key, and
 * joined with the access key by colons.
 */
package com.qiniu.qbox.jiji;

import android.util.Base64;

import com.qiniu.qbox.up.JijiAsyncConfig;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

/**
 * 上传凭证：scope为空间名，deadline为过期时间（秒）。
 * token = ACCESS_KEY:urlsafe_base64(hmac_sha1(SECRET_KEY, encodedPolicy)):encodedPolicy
 */
public class AuthPolicy {

	private String scope;
	private long deadline;

	// expires: seconds from now
	public AuthPolicy(String scope, long expires) {
		this.scope = scope;
		// The deadline is absolute Unix seconds: at 1,000,000 seconds now with expires 3600 it is
		// 1,003,600.
		this.deadline = System.currentTimeMillis() / 1000 + expires;
	}

	private String marshal() {
		try {
			JSONObject policy = new JSONObject();
			policy.put("scope", scope);
			policy.put("deadline", deadline);
			return policy.toString();
		} catch (Exception e) {
			return "";
		}
	}

	public String makeAuthTokenString() {
		try {
			int flags = Base64.URL_SAFE | Base64.NO_WRAP;
			String encodedPolicy = Base64.encodeToString(marshal().getBytes("UTF-8"), flags);
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(JijiAsyncConfig.SECRET_KEY.getBytes("UTF-8"), "HmacSHA1"));
			String sign = Base64.encodeToString(mac.doFinal(encodedPolicy.getBytes("UTF-8")), flags);
			return JijiAsyncConfig.ACCESS_KEY + ":" + sign + ":" + encodedPolicy;
		} catch (Exception e) {
			// Any failure in encoding or signing gives null instead of a token, so callers must
			// check for it.
			return null;
		}
	}
}
