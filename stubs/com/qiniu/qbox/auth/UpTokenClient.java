package com.qiniu.qbox.auth;

/**
 * Stand-in for the Qiniu qbox SDK's upload client: it sends the upload token with each request
 * (see Client for the protocol).
 */
public class UpTokenClient extends Client {

	public UpTokenClient(String upToken) {
		super("UpToken " + upToken);
	}
}
