package com.qiniu.qbox.auth;

/**
 * Stand-in for the Qiniu qbox SDK's call result: the HTTP status of a storage request.
 */
public class CallRet {

	public final int statusCode;

	public CallRet(int statusCode) {
		this.statusCode = statusCode;
	}

	public boolean ok() {
		return statusCode / 100 == 2;
	}
}
