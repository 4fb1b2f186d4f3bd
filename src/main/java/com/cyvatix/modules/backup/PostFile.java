/*
 * Builds the multipart body by hand: one part per form field, then the file part, then the closing
 * boundary. It streams the body over HttpURLConnection with a fixed length. Stopping uses a shared
 * counter. Each post takes a snapshot of it on entry and abandons its upload once the counter
 * changes. Posts begun later take the new value as their snapshot and run normally.
 */
package com.cyvatix.modules.backup;

import com.cyvatix.modules.async.HttpApiConst;
import com.cyvatix.services.BackupBaseService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * Posts form fields and one file as multipart/form-data, streaming the file in 32 KB pieces.
 * setPostTaskEndSingle(true) stops the posts under way (the user paused the backup); posts begun
 * afterwards run normally.
 */
public class PostFile {

	/**
	 * Counts stop requests; only a change matters, never the value itself.
	 */
	private static volatile int sEndCount = 0;

	public static void setPostTaskEndSingle(boolean end) {
		// Passing false does nothing; only true counts as a stop.
		if (end) {
			sEndCount++;
		}
	}

	/**
	 * Returns the reply body (UTF-8), or null when the file cannot be read, the post fails or it
	 * was stopped.
	 */
	public static String post(String url, Map<String, String> params, String fileField, File file) {
		int endCount = sEndCount;
		String boundary = "----5jiji" + System.currentTimeMillis();
		HttpURLConnection con = null;
		try {
			InputStream in = new FileInputStream(file);
			try {
				StringBuilder head = new StringBuilder();
				for (Map.Entry<String, String> param : params.entrySet()) {
					head.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"")
							.append(param.getKey()).append("\"\r\n\r\n")
							.append(param.getValue() == null ? "" : param.getValue()).append("\r\n");
				}
				head.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"")
						.append(fileField).append("\"; filename=\"").append(file.getName())
						.append("\"\r\nContent-Type: application/octet-stream\r\n\r\n");
				byte[] headBytes = head.toString().getBytes("UTF-8");
				byte[] tailBytes = ("\r\n--" + boundary + "--\r\n").getBytes("UTF-8");

				con = (HttpURLConnection) new URL(url).openConnection();
				con.setConnectTimeout(HttpApiConst.DEFAULT_CONNECT_TIMEOUT);
				con.setReadTimeout(HttpApiConst.DEFAULT_TIME_TO_POST_DATA);
				con.setDoOutput(true);
				con.setRequestMethod("POST");
				con.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
				// The declared length must equal the bytes written. A 300-byte head, a 10000-byte
				// file and a 40-byte tail give 10340. Fixed-length mode also lets the body go out
				// without being buffered whole in memory.
				con.setFixedLengthStreamingMode((long) headBytes.length + file.length() + tailBytes.length);
				OutputStream out = con.getOutputStream();
				out.write(headBytes);
				byte[] buf = new byte[BackupBaseService.BYTES_BUFFER_SIZE];
				int size;
				while ((size = in.read(buf)) != -1) {
					// The check runs before each buffer is written, so a stop takes effect within
					// one buffer. Returning here still closes the file and disconnects through the
					// finally blocks.
					if (endCount != sEndCount) {
						return null;
					}
					out.write(buf, 0, size);
				}
				out.write(tailBytes);
				out.close();
			} finally {
				in.close();
			}

			// Statuses of 400 and above read the error stream, so the server's error body is still
			// returned. getErrorStream may give null, which is handled next.
			InputStream reply = con.getResponseCode() < 400 ? con.getInputStream() : con.getErrorStream();
			if (reply == null) {
				return null;
			}
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int size;
			while ((size = reply.read(buf)) != -1) {
				body.write(buf, 0, size);
			}
			reply.close();
			return body.toString("UTF-8");
		} catch (IOException e) {
			return null;
		} finally {
			if (con != null) {
				con.disconnect();
			}
		}
	}
}
