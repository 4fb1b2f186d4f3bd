package com.cyvatix.widgets.android.camera;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.cyvatix.R;
import com.cyvatix.widgets.cropimage.Util;

import java.io.IOException;
import java.io.InputStream;

/**
 * The crop screen. It shows the image of the intent's data Uri with a crop frame of the
 * aspectX:aspectY ratio that the user drags and resizes. Save returns the framed part scaled to
 * outputX x outputY as a Bitmap in the "data" extra; Discard returns RESULT_CANCELED without data.
 */
public class CropImage extends NoSearchActivity {

	/** Longest side the image is decoded at. */
	private static final int MAX_SIDE = 1024;

	private CropImageView mImageView;
	private Bitmap mBitmap;
	private int mOutputX;
	private int mOutputY;

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.cropimage);
		mImageView = (CropImageView) findViewById(R.id.image);

		Intent intent = getIntent();
		int aspectX = 1;
		int aspectY = 1;
		Bundle extras = intent.getExtras();
		if (extras != null) {
			aspectX = extras.getInt("aspectX", 1);
			aspectY = extras.getInt("aspectY", 1);
			mOutputX = extras.getInt("outputX");
			mOutputY = extras.getInt("outputY");
		}
		mBitmap = loadBitmap(intent.getData());
		if (mBitmap == null) {
			// The result stays RESULT_CANCELED.
			finish();
			return;
		}
		mImageView.setCropAspect(aspectX, aspectY);
		mImageView.setImageBitmap(mBitmap);
	}

	private Bitmap loadBitmap(Uri uri) {
		if (uri == null) {
			return null;
		}
		InputStream in = null;
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			in = getContentResolver().openInputStream(uri);
			BitmapFactory.decodeStream(in, null, options);
			Util.closeSilently(in);
			int sampleSize = 1;
			while (Math.max(options.outWidth, options.outHeight) / sampleSize > MAX_SIDE) {
				sampleSize *= 2;
			}
			options = new BitmapFactory.Options();
			options.inSampleSize = sampleSize;
			in = getContentResolver().openInputStream(uri);
			return BitmapFactory.decodeStream(in, null, options);
		} catch (IOException e) {
			return null;
		} catch (SecurityException e) {
			return null;
		} finally {
			Util.closeSilently(in);
		}
	}

	public void onSave(View v) {
		Rect crop = mImageView.getCropRect();
		int width = mOutputX > 0 ? mOutputX : crop.width();
		int height = mOutputY > 0 ? mOutputY : crop.height();
		Bitmap cropped = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		new Canvas(cropped).drawBitmap(mBitmap, crop, new Rect(0, 0, width, height),
				new Paint(Paint.FILTER_BITMAP_FLAG));
		setResult(RESULT_OK, new Intent().putExtra("data", cropped));
		finish();
	}

	public void onDiscard(View v) {
		setResult(RESULT_CANCELED);
		finish();
	}
}
