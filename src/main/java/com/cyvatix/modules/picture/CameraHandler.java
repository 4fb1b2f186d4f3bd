/*
 * Picture source that launches the camera and later reads the shot back from a fixed cache file on
 * external storage. It turns that file into a thumbnail bitmap for the given Photo to save.
 */
package com.cyvatix.modules.picture;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.cyvatix.models.db.Photo;
import com.cyvatix.utils.PictureUtils;
import com.cyvatix.utils.ThumbnailUtils;
import com.cyvatix.widgets.cropimage.Util;

import java.io.File;
import java.io.FileNotFoundException;

public class CameraHandler extends PictureHandler {

	private static final String LOG_TAG = "CameraHandler";
	private static final String KEY_DATA = "data";
	
	@Override
	public void createSource() {
		PictureUtils.startCamera(getOwnActivity());
	}

	@Override
	public boolean save(Intent data, Photo photo) {
		if (photo == null) {
			return false;
		}
		boolean result = false;
		
		// The incoming Intent is not consulted: the image is read only from this path, and a
		// missing file yields false.
		File cameraCacheFile = new File("/sdcard/5jiji/CameraCache.jpg");
		try {
			if(!cameraCacheFile.exists()){
				return result;
			}
			Uri cameraCacheUri = Uri.fromFile(cameraCacheFile);
			ParcelFileDescriptor cameraCachePfd = getOwnActivity().getApplicationContext()
                    .getContentResolver().openFileDescriptor(cameraCacheUri,
                    	"r");
			Bitmap cameraCacheBitmap;
			try {
				cameraCacheBitmap = ThumbnailUtils.createImageThumbnail(cameraCachePfd.getFileDescriptor(), true);
			} finally {
				// The descriptor is closed even if thumbnail creation throws.
				Util.closeSilently(cameraCachePfd);
			}
            result = photo.save(cameraCacheBitmap);
            // Bitmap memory is released and the cache file deleted after saving, so a later call
            // without a new shot finds no file and returns false.
            if (cameraCacheBitmap != null) {
                cameraCacheBitmap.recycle();
            }
            cameraCacheBitmap = null;
            cameraCacheFile.delete();
		} catch (FileNotFoundException e) {
			Log.e(LOG_TAG, "Save photo from camera failed!", e);
			return result;
		}
		
		
		return result;
	}

	@Override
	public boolean saveAvatar(Intent data) {
		if (data != null && data.getExtras() != null) {
			Bitmap photo = (Bitmap) data.getExtras().get(KEY_DATA);

			photo.recycle();
			photo = null;

			return true;
		}

		return false;
	}

}
