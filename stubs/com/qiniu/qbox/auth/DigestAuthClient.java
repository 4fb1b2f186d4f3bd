package com.qiniu.qbox.auth;

/**
 * Stand-in for the Qiniu qbox SDK's management client: the stand-in storage answers look-ups
 * without credentials (see Client for the protocol).
 */
public class DigestAuthClient extends Client {

	public DigestAuthClient() {
		super(null);
	}
}
