/*
 * Holds a Tencent Weibo OAuth session and converts it to and from a flat key/value string through
 * StringUtils. expires_in keeps an absolute expiry in epoch milliseconds, while expires_in_value
 * keeps the raw lifetime in seconds. isSessionValid compares the expiry with the current clock and
 * treats 0 as no expiry.
 */
package com.cyvatix.modules.share;

import android.text.TextUtils;

import com.cyvatix.utils.StringUtils;

public class WeiboTencAccessToken {
	public static final String DEFAULT_VALUE = "";
	private String access_token;
	private String expires_in;
	private String expires_in_value;
	private String openID;
	private String openKey;
	private String userName;

	public WeiboTencAccessToken() {
	}

	public WeiboTencAccessToken(String access_token, String expires_in_value, String openID, String openKey,
			String userName) {
		super();
		this.access_token = access_token;
		// Converts seconds to an absolute deadline. With the clock at 1,000,000 ms and
		// expires_in_value "3600", expires_in becomes "4600000". Non-numeric input throws
		// NumberFormatException.
		this.expires_in = String.valueOf(System.currentTimeMillis() + Long.parseLong(expires_in_value) * 1000);
		this.expires_in_value = expires_in_value;
		this.openID = openID;
		this.openKey = openKey;
		this.userName = userName;
	}

	public String getAccess_token() {
		return access_token;
	}

	public void setAccess_token(String access_token) {
		this.access_token = access_token;
	}

	public String getExpires_in_value() {
		return expires_in_value;
	}

	public void setExpires_in_value(String expires_in_value) {
		// Changes only the raw lifetime; expires_in keeps its earlier deadline.
		this.expires_in_value = expires_in_value;
	}

	public String getExpires_in() {
		return expires_in;
	}

	public void setExpiresIn(String expiresIn) {
		// Null or "0" leaves the previous deadline unchanged instead of recomputing it.
		if (expiresIn != null && !expiresIn.equals("0")) {
			setExpiresTime(System.currentTimeMillis() + Long.parseLong(expiresIn) * 1000);
		}
	}

	private void setExpiresTime(long expires_in) {
		this.expires_in = String.valueOf(expires_in);
	}

	/**
	 * 判断当前session是否有效
	 * 
	 * @return boolean true: 有效， false: 无效
	 */
	public boolean isSessionValid() {
		// The empty-token check runs first, so a missing token returns false without parsing
		// expires_in.
		return !TextUtils.isEmpty(access_token)
				&& (Long.parseLong(expires_in) == 0 || (System.currentTimeMillis() < Long.parseLong(expires_in)));
	}

	public String getOpenID() {
		return openID;
	}

	public void setOpenID(String openID) {
		this.openID = openID;
	}

	public String getOpenKey() {
		return openKey;
	}

	public void setOpenKey(String openKey) {
		this.openKey = openKey;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String tokenToString() {
		StringBuffer sb = new StringBuffer();
		StringUtils.appendParameter(sb, "access_token", access_token);
		StringUtils.appendParameter(sb, "expires_in", expires_in);
		StringUtils.appendParameter(sb, "expires_in_value", expires_in_value);
		StringUtils.appendParameter(sb, "openID", openID);
		StringUtils.appendParameter(sb, "openKey", openKey);
		StringUtils.appendParameter(sb, "userName", userName);
		return sb.toString();
	}

	/**
	 * Reverses tokenToString. Absent keys fall back to empty strings, or to "0" for the two expiry
	 * fields, so a stored token without expires_in reads as never expiring.
	 */
	public void tokenFromString(String string) {
		access_token = StringUtils.getParseValue(string, "access_token", DEFAULT_VALUE);
		expires_in = StringUtils.getParseValue(string, "expires_in", "0");
		expires_in_value = StringUtils.getParseValue(string, "expires_in_value", "0");
		openID = StringUtils.getParseValue(string, "openID", DEFAULT_VALUE);
		openKey = StringUtils.getParseValue(string, "openKey", DEFAULT_VALUE);
		userName = StringUtils.getParseValue(string, "userName", DEFAULT_VALUE);
	}
}
