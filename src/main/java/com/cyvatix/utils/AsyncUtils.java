/*
 * Static, stateless helpers for account sync: checks of email, password and name input against
 * fixed limits, saving an avatar bitmap through FileUtils, Wi-Fi and external storage state,
 * downloading a URL into a file, and random UUIDs. Each input check returns false for null.
 */
package com.cyvatix.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import com.cyvatix.widgets.cropimage.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * 同步账号用到的工具：输入检查、头像保存、网络与SD卡状态、图片下载、UUID。
 */
public class AsyncUtils {

	/**
	 * The whole string must match, and the domain must end in a dot and at least two letters, so a
	 * one-letter ending fails.
	 */
	private static final Pattern EMAIL_PATTERN = Pattern
			.compile("^[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}$");

	// length limits, shown to the user in the async_wrong_*_length strings
	public static final int EMAIL_MAX_LENGTH = 64;
	public static final int PASS_MIN_LENGTH = 6;
	public static final int PASS_MAX_LENGTH = 16;
	public static final int NAME_MAX_LENGTH = 16;

	public static boolean isEmail(String email) {
		return email != null && EMAIL_PATTERN.matcher(email).matches();
	}

	public static boolean checkEmailLength(String email) {
		return email != null && email.length() <= EMAIL_MAX_LENGTH;
	}

	/**
	 * Both bounds are inclusive: 6 and 16 characters pass, while 5 and 17 fail.
	 */
	public static boolean checkPassLength(String password) {
		return password != null && password.length() >= PASS_MIN_LENGTH
				&& password.length() <= PASS_MAX_LENGTH;
	}

	public static boolean checkUserNameLength(String name) {
		// A name of only whitespace fails the trimmed check, but the upper bound counts the
		// untrimmed length. A 15-letter name with one trailing space (16) passes, and with two
		// spaces (17) it fails.
		return name != null && name.trim().length() > 0 && name.length() <= NAME_MAX_LENGTH;
	}

	// Writes the bitmap as a JPEG file (the avatar paths end in .jpg), creating its folder.
	public static boolean saveAvatar(Bitmap bmp, String path) {
		if (StringUtils.isNullOrEmpty(path)) {
			return false;
		}
		File file = new File(path);
		return FileUtils.saveBitmap(bmp, file.getParent(), file.getName());
	}

	public static boolean isWifiConnected(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing connectivity service or missing Wi-Fi info gives false instead of throwing.
		NetworkInfo wifi = manager == null ? null : manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		return wifi != null && wifi.isConnected();
	}

	public static boolean isExternalStorageAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Downloads url into localPath. A failed or empty download leaves no file and returns false.
	 */
	public static boolean downloadBitmapFromQiNiu(String url, String localPath) {
		if (StringUtils.isNullOrEmpty(url) || StringUtils.isNullOrEmpty(localPath)) {
			return false;
		}
		File file = new File(localPath);
		boolean ok = false;
		// Set once the body stream is open, and only then is the file deleted on failure. A
		// non-200 reply therefore leaves any file already at localPath untouched.
		boolean started = false;
		HttpURLConnection connection = null;
		InputStream in = null;
		OutputStream out = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(30000);
			connection.setReadTimeout(60000);
			if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				if (file.getParentFile() != null) {
					file.getParentFile().mkdirs();
				}
				in = connection.getInputStream();
				started = true;
				out = new FileOutputStream(file);
				byte[] buffer = new byte[32 * 1024];
				int read;
				while ((read = in.read(buffer)) != -1) {
					out.write(buffer, 0, read);
				}
				out.close();
				in.close();
				// A 200 reply with an empty body counts as a failure.
				ok = file.length() > 0;
			}
			connection.disconnect();
		} catch (Exception e) {
			// Timeouts, I/O errors and a malformed URL all end here and return false.
			ok = false;
		} finally {
			Util.closeSilently(out);
			Util.closeSilently(in);
			if (connection != null) {
				connection.disconnect();
			}
		}
		if (!ok && started) {
			file.delete();
		}
		return ok;
	}

	public static String generateUuid() {
		return UUID.randomUUID().toString();
	}
}
