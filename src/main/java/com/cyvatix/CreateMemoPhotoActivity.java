/*
 * Decodes the image behind the passed content URI into a thumbnail, shows it, and lets the user
 * accept or reject it. The result code is all it hands back, so the caller must still hold the
 * image it offered. If the URI is missing or cannot be opened, the bitmap stays null and the OK
 * button is disabled, so only Cancel is left. The bitmap belongs to this screen and is recycled
 * when the screen is destroyed.
 */
package com.cyvatix;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.cyvatix.utils.ThemeUtils;
import com.cyvatix.utils.ThumbnailUtils;
import com.cyvatix.widgets.cropimage.Util;

import java.io.FileNotFoundException;

/**
 * Shows the image given in "com.cyvatix.DaysMemoPhotosActivity.uri" before it goes into a memo.
 * OK returns RESULT_OK, and the memo screen then saves that image; Cancel returns
 * RESULT_CANCELED.
 */
public class CreateMemoPhotoActivity extends Activity {

	public static final String KEY_URI = "com.cyvatix.DaysMemoPhotosActivity.uri";

	private Bitmap mBitmap;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ThemeUtils.onActivityCreateSetTheme(this);
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.create_memo_photo);
		Uri uri = getIntent().getParcelableExtra(KEY_URI);
		if (uri != null) {
			ParcelFileDescriptor pfd = null;
			try {
				// The descriptor is opened read-only and is needed only while the thumbnail is
				// decoded; the finally block closes it after both success and failure.
				pfd = getContentResolver().openFileDescriptor(uri, "r");
				mBitmap = ThumbnailUtils.createImageThumbnail(pfd.getFileDescriptor(), false);
			} catch (FileNotFoundException e) {
				mBitmap = null;
			} finally {
				Util.closeSilently(pfd);
			}
		}
		ImageView image = (ImageView) findViewById(R.id.create_memo_photo_image);
		if (mBitmap != null) {
			image.setImageBitmap(mBitmap);
		} else {
			// Nothing to confirm.
			findViewById(R.id.create_memo_photo_ok).setEnabled(false);
		}
	}

	public void onPhotoOk(View v) {
		setResult(RESULT_OK);
		finish();
	}

	public void onPhotoCancel(View v) {
		setResult(RESULT_CANCELED);
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mBitmap != null) {
			((ImageView) findViewById(R.id.create_memo_photo_image)).setImageBitmap(null);
			mBitmap.recycle();
			mBitmap = null;
		}
	}
}
