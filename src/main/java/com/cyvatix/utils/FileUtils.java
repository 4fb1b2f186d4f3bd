package com.cyvatix.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import com.cyvatix.modules.async.HttpApiPost;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The app's files under /sdcard/5jiji: photos and thumbs (in "yyyy.MM" folders), avatars, backups
 * and caches. Each directory getter makes its folder when needed and ends with "/".
 */
public class FileUtils {

	private static final String ROOT = "/sdcard/5jiji/";

	private static String dir(String path) {
		new File(path).mkdirs();
		return path;
	}

	public static String getPhotoPath() {
		return dir(ROOT + "photo/");
	}

	public static String getPhotoPath(String folder) {
		return dir(ROOT + "photo/" + folder + "/");
	}

	public static String getThumbsPath() {
		return dir(ROOT + "thumbs/");
	}

	public static String getThumbsPath(String folder) {
		return dir(ROOT + "thumbs/" + folder + "/");
	}

	public static String getAvatarPath() {
		return dir(ROOT + "avatar/");
	}

	public static String getBackupPath() {
		return dir(ROOT + "backup/");
	}

	// A backup being downloaded from the cloud disk waits here until it is complete.
	public static String getBackupTempPath() {
		return dir(ROOT + "backup_temp/");
	}

	public static String getWeiboCachePath() {
		return dir(ROOT + "weibo_cache/");
	}

	public static String getPhotoCachePath() {
		return dir(ROOT + "cache/");
	}

	public static String getRecommendNotePhotoPath() {
		return dir(ROOT + "recommend/photo/");
	}

	public static String getRecommendNoteThumbPath() {
		return dir(ROOT + "recommend/thumbs/");
	}

	public static boolean isFileExists(String path) {
		return path != null && new File(path).exists();
	}

	public static boolean isFileExists(String dir, String name) {
		return name != null && new File(dir, name).exists();
	}

	/**
	 * Null when the file is missing or is no image.
	 */
	public static Bitmap readAsBitmap(String path) {
		if (path == null || !new File(path).isFile()) {
			return null;
		}
		return BitmapFactory.decodeFile(path);
	}

	public static Bitmap readAsBitmap(String dir, String name) {
		return readAsBitmap(new File(dir, name).getPath());
	}

	/**
	 * Decodes the stream and closes it.
	 */
	public static Bitmap readAsBitmap(InputStream in) {
		try {
			return BitmapFactory.decodeStream(in);
		} finally {
			try {
				in.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * A name ending in ".png" is written as PNG, any other as JPEG.
	 */
	public static boolean saveBitmap(Bitmap bitmap, String dir, String name) {
		if (bitmap == null) {
			return false;
		}
		new File(dir).mkdirs();
		try {
			OutputStream out = new FileOutputStream(new File(dir, name));
			try {
				return bitmap.compress(name.toLowerCase().endsWith(".png") ? Bitmap.CompressFormat.PNG
						: Bitmap.CompressFormat.JPEG, 100, out);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			return false;
		}
	}

	public static Bitmap RotateBitmap(Bitmap bitmap, int degrees) {
		if (bitmap == null || degrees % 360 == 0) {
			return bitmap;
		}
		Matrix matrix = new Matrix();
		matrix.postRotate(degrees);
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}

	public static boolean rename(String dir, String oldName, String newName) {
		return new File(dir, oldName).renameTo(new File(dir, newName));
	}

	public static boolean delete(String path) {
		return new File(path).delete();
	}

	public static boolean delete(String dir, String name) {
		return new File(dir, name).delete();
	}

	/**
	 * The names of the plain files in dir, sorted by name; empty, never null, when there are none.
	 */
	public static List<String> listFiles(String dir) {
		List<String> names = new ArrayList<String>();
		File[] files = new File(dir).listFiles();
		if (files != null) {
			for (File file : files) {
				if (file.isFile()) {
					names.add(file.getName());
				}
			}
		}
		Collections.sort(names);
		return names;
	}

	/**
	 * Every entry (files and folders) in dir; empty, never null, when there are none.
	 */
	public static List<File> readAllFilesInPath(String dir) {
		File[] files = new File(dir).listFiles();
		return files == null ? new ArrayList<File>() : new ArrayList<File>(Arrays.asList(files));
	}

	/**
	 * "#.00" with B, K, M or G: 0 gives ".00B", 1536 gives "1.50K".
	 */
	public static String FormetFileSize(long size) {
		DecimalFormat df = new DecimalFormat("#.00");
		if (size < 1024) {
			return df.format((double) size) + "B";
		} else if (size < 1048576) {
			return df.format((double) size / 1024) + "K";
		} else if (size < 1073741824) {
			return df.format((double) size / 1048576) + "M";
		}
		return df.format((double) size / 1073741824) + "G";
	}

	public static String getMD5Str(String str) {
		return HttpApiPost.getMD5Str(str);
	}
}
