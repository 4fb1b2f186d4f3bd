package com.cyvatix.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.cyvatix.widgets.cropimage.Util;

import java.io.ByteArrayOutputStream;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes picked images at a size that fits in memory, and cuts the square thumbnails of the
 * memo photos.
 */
public class ThumbnailUtils {

	private static final int MAX_NUM_PIXELS_LARGE = 1600 * 1200;
	private static final int MAX_NUM_PIXELS_SMALL = 512 * 384;

	/**
	 * Decodes the image behind fd, sampled down by powers of two until it has at most 1600x1200
	 * pixels (isLarge) or 512x384 pixels. The bytes are read once, so the descriptor is neither
	 * closed nor read twice. Returns null when the data is not an image.
	 */
	public static Bitmap createImageThumbnail(FileDescriptor fd, boolean isLarge) {
		byte[] data;
		try {
			// Not closed: the descriptor belongs to the caller's ParcelFileDescriptor.
			data = readAll(new FileInputStream(fd));
		} catch (IOException e) {
			return null;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, options);
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			return null;
		}
		int maxPixels = isLarge ? MAX_NUM_PIXELS_LARGE : MAX_NUM_PIXELS_SMALL;
		int sampleSize = 1;
		while ((long) (options.outWidth / sampleSize) * (options.outHeight / sampleSize) > maxPixels) {
			sampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sampleSize;
		return BitmapFactory.decodeByteArray(data, 0, data.length, options);
	}

	/**
	 * Scales source so that it covers width x height and cuts the centre out of it. The source is
	 * left as it is.
	 */
	public static Bitmap extractThumbnail(Bitmap source, int width, int height) {
		if (source == null) {
			return null;
		}
		float scale = Math.max((float) width / source.getWidth(), (float) height / source.getHeight());
		int scaledWidth = Math.max(width, Math.round(source.getWidth() * scale));
		int scaledHeight = Math.max(height, Math.round(source.getHeight() * scale));
		Bitmap scaled = Bitmap.createScaledBitmap(source, scaledWidth, scaledHeight, true);
		Bitmap thumbnail = Bitmap.createBitmap(scaled, (scaledWidth - width) / 2,
				(scaledHeight - height) / 2, width, height);
		if (scaled != source && scaled != thumbnail) {
			scaled.recycle();
		}
		return thumbnail;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
		Util.closeSilently(out);
		return out.toByteArray();
	}
}
