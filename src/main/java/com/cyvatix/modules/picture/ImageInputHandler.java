/*
 * Picture source whose image Uri is set in advance through setPathUri. createSource passes that
 * Uri to the image launcher, and save later decodes a thumbnail from the same Uri rather than from
 * the result intent.
 */
package com.cyvatix.modules.picture;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.cyvatix.models.db.Photo;
import com.cyvatix.utils.PictureUtils;
import com.cyvatix.utils.StringUtils;
import com.cyvatix.utils.ThumbnailUtils;
import com.cyvatix.widgets.cropimage.Util;

import java.io.FileNotFoundException;

public class ImageInputHandler extends PictureHandler {
	
	private static final String LOG_TAG = "ImageInputHandler";

	/**
	 * Must be set before createSource and save; save returns false when StringUtils reports it
	 * null or empty.
	 */
	private Uri pathURI;
	
	@Override
	public void createSource() {
		PictureUtils.startImage(getOwnActivity(), pathURI);
	}
	
	public void setPathUri(Uri uri){
		this.pathURI = uri;
	}

	@Override
	public boolean save(Intent data, Photo photo) {
		if (photo == null || StringUtils.isNullOrEmpty(pathURI)) {
			return false;
		}
		boolean result = false;
		ParcelFileDescriptor pfd = null;
		try {
			Uri mSelectedImageURI = pathURI;
			pfd = getOwnActivity().getApplicationContext()
					.getContentResolver().openFileDescriptor(mSelectedImageURI,
						"r");
			Bitmap ogBitMap = ThumbnailUtils.createImageThumbnail(pfd.getFileDescriptor(), true);
			if (ogBitMap == null) {
				// This early return still runs the finally block, so the descriptor is closed.
				return false;
			}
            result = photo.save(ogBitMap);
            ogBitMap.recycle();
            ogBitMap = null;
		} catch (FileNotFoundException e) {
			Log.e(LOG_TAG, "Save photo from camera failed!", e);
			return result;
		} finally {
			Util.closeSilently(pfd);
		}
		
		
		return result;
	}
	

	@Override
	public boolean saveAvatar(Intent data) {
		// This source offers no avatar saving.
		return false;
	}

}
