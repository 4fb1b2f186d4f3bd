package com.qiniu.qbox.up;

import com.qiniu.qbox.auth.Client;

/**
 * Stand-in for the Qiniu qbox SDK's upload service: the client an upload goes through, and the
 * block size files are sent in.
 */
public class UpService {

	public static final int BLOCK_SIZE = 4 * 1024 * 1024;

	final Client mConn;

	public UpService(Client conn) {
		mConn = conn;
	}

	public static long blockCount(long fsize) {
		return (fsize + BLOCK_SIZE - 1) / BLOCK_SIZE;
	}
}
