/*
 * Fields start empty, lifetime at "0"; setters keep any value, null included, unchecked.
 */
package com.tencent.weibo.oauthv2;

import java.io.Serializable;

/**
 * Stand-in for the Tencent Weibo SDK's OAuth2 credentials: app key, token, openid, openkey and
 * the token's lifetime in seconds.
 */
public class OAuthV2 implements Serializable {

	private static final long serialVersionUID = 1L;

	private String mClientId = "";
	private String mAccessToken = "";
	private String mOpenid = "";
	private String mOpenkey = "";
	private String mExpiresIn = "0";

	public String getClientId() {
		return mClientId;
	}

	public void setClientId(String clientId) {
		mClientId = clientId;
	}

	public String getAccessToken() {
		return mAccessToken;
	}

	public void setAccessToken(String accessToken) {
		mAccessToken = accessToken;
	}

	public String getOpenid() {
		return mOpenid;
	}

	public void setOpenid(String openid) {
		mOpenid = openid;
	}

	public String getOpenkey() {
		return mOpenkey;
	}

	public void setOpenkey(String openkey) {
		mOpenkey = openkey;
	}

	public String getExpiresIn() {
		return mExpiresIn;
	}

	public void setExpiresIn(String expiresIn) {
		mExpiresIn = expiresIn;
	}
}
