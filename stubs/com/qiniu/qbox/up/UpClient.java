package com.qiniu.qbox.up;

import com.qiniu.qbox.auth.CallRet;
import com.qiniu.qbox.auth.Client;

import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Stand-in for the Qiniu qbox SDK's uploader: sends a file to the stand-in storage with
 * PUT {base}/qiniu/{bucket}/{key} (protocol in com.qiniu.qbox.auth.Client).
 */
public class UpClient {

	/**
	 * Streams the file in blocks of UpService.BLOCK_SIZE in one request. After each block it
	 * fills progresses[i] and checksums[i] (hex SHA-1 of the block) and tells both notifiers.
	 * ok() of the result is true when the storage answered 2xx.
	 */
	public static CallRet resumablePutFile(UpService upService, String[] checksums,
			BlockProgress[] progresses, ProgressNotifier notifier,
			BlockProgressNotifier blockNotifier, String bucket, String key, String mimeType,
			RandomAccessFile f, long fsize, String customMeta, String callbackParams)
			throws IOException {
		HttpURLConnection conn = upService.mConn.open("PUT",
				"/qiniu/" + Client.encode(bucket) + "/" + Client.encode(key));
		try {
			conn.setDoOutput(true);
			conn.setFixedLengthStreamingMode(fsize);
			conn.setRequestProperty("Content-Type", mimeType == null || mimeType.length() == 0
					? "application/octet-stream" : mimeType);
			if (customMeta != null && customMeta.length() > 0) {
				conn.setRequestProperty("X-Qiniu-Meta", customMeta);
			}
			if (callbackParams != null && callbackParams.length() > 0) {
				conn.setRequestProperty("X-Qiniu-Callback", callbackParams);
			}
			OutputStream out = conn.getOutputStream();
			byte[] buf = new byte[64 * 1024];
			f.seek(0);
			int blocks = (int) UpService.blockCount(fsize);
			for (int i = 0; i < blocks; i++) {
				long offset = (long) i * UpService.BLOCK_SIZE;
				int size = (int) Math.min(UpService.BLOCK_SIZE, fsize - offset);
				MessageDigest sha1 = sha1();
				for (int done = 0; done < size;) {
					int n = f.read(buf, 0, Math.min(buf.length, size - done));
					if (n < 0) {
						throw new IOException("file shorter than " + fsize + " bytes");
					}
					out.write(buf, 0, n);
					sha1.update(buf, 0, n);
					done += n;
				}
				progresses[i] = new BlockProgress(offset, size);
				blockNotifier.notify(i, progresses[i]);
				checksums[i] = hex(sha1.digest());
				notifier.notify(i, checksums[i]);
			}
			out.close();
			return new CallRet(conn.getResponseCode());
		} finally {
			conn.disconnect();
		}
	}

	private static MessageDigest sha1() {
		try {
			return MessageDigest.getInstance("SHA-1");
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String hex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
		}
		return sb.toString();
	}
}
