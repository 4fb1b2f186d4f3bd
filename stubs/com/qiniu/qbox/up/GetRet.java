package com.qiniu.qbox.up;

import com.qiniu.qbox.auth.CallRet;

/**
 * Stand-in for the Qiniu qbox SDK's look-up result: the download address of a stored file, or
 * null when the storage does not hold it.
 */
public class GetRet extends CallRet {

	private final String mUrl;

	public GetRet(int statusCode, String url) {
		super(statusCode);
		mUrl = url;
	}

	public String getUrl() {
		return mUrl;
	}
}
