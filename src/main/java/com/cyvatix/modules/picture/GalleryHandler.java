/*
 * Picture source that opens the album picker and resolves the chosen image's Uri from the returned
 * intent. It decodes a thumbnail through a read-only file descriptor and hands it to the Photo to
 * save.
 */
package com.cyvatix.modules.picture;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.widget.Toast;

import com.cyvatix.models.db.Photo;
import com.cyvatix.utils.PictureUtils;
import com.cyvatix.utils.ThumbnailUtils;
import com.cyvatix.widgets.cropimage.Util;

import java.io.FileNotFoundException;

public class GalleryHandler extends PictureHandler {
	
	private static final String TAG = GalleryHandler.class.getSimpleName();

	@Override
	public void createSource() {
		PictureUtils.startAlbum(getOwnActivity());
	}

	@Override
	public boolean save(Intent data, Photo photo) {
		if (data == null || photo == null) {
			return false;
		}
		boolean result = false;
		// Prefers the intent's data Uri. When that is absent it falls back to the EXTRA_STREAM
		// extra, and any failure there, such as missing extras, is logged and leaves the Uri null.
		Uri mSelectedImageURI = data.getData();
		if (mSelectedImageURI == null) {
			try {
				mSelectedImageURI = (Uri) data.getExtras().get(
						Intent.EXTRA_STREAM);
			} catch (Exception e) {
				Log.e(TAG, "Error in save photo.");
			}
		}
		Log.i(TAG, "Choose photo from gallery: " + mSelectedImageURI);
		// No Uri from either source means there is nothing to save.
		if (mSelectedImageURI == null) {
			return result;
		}
		ParcelFileDescriptor pfd = null;
		try {
			pfd = getOwnActivity().getApplicationContext()
					.getContentResolver().openFileDescriptor(mSelectedImageURI,
						"r");
			Bitmap ogBitMap = ThumbnailUtils.createImageThumbnail(pfd.getFileDescriptor(), true);
			// A failed decode returns false, and the finally block still closes the descriptor.
			if (ogBitMap == null) {
				return result;
			}
			result = photo.save(ogBitMap);
			ogBitMap.recycle();
			ogBitMap = null;
		} catch (FileNotFoundException e) {
			Log.e(TAG, "Save photo from gallery failed!", e);
		} finally {
			// Runs on every path, including early returns and a FileNotFoundException, so the
			// descriptor is released whichever way the method exits.
			Util.closeSilently(pfd);
		}

		return result;
	}

	@Override
	public boolean saveAvatar(Intent data) {
		if (data == null) {
			return false;
		}
		boolean isReset = false;
		Uri mSelectedImageURI = data.getData();
		Log.i(TAG, "Choose avatar from gallery: " + mSelectedImageURI);
		try {
			Bitmap bitmap = ThumbnailUtils.createImageThumbnail(getOwnActivity().getApplicationContext()
					.getContentResolver().openFileDescriptor(mSelectedImageURI,
							"r").getFileDescriptor(), true);
			
			if (bitmap != null) {
				bitmap.recycle();
			}
			bitmap = null;
		} catch (FileNotFoundException e) {
			// A missing file shows a long toast on the owner activity and logs the error instead
			// of throwing.
			Toast.makeText(
					_ownActivity,
					"\u8bbe\u7f6e\u5934\u50cf\u5931\u8d25\n\u6b64\u7167\u7247\u4e0d\u5b58\u5728\uff0c\u53ef\u80fd\u5df2\u7ecf\u88ab\u5220\u9664",
					Toast.LENGTH_LONG).show();
			Log.e(TAG, "Save photo from gallery failed!", e);
		}

		return isReset;
	}

}
