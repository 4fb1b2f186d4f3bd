package com.cyvatix.views;

import android.content.Context;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.SystemClock;
import android.widget.ImageView;

/**
 * A photo of the full-screen viewer: the image is fitted into the view and may be zoomed about a
 * point. Scale 1 is the fitted size.
 */
public class GalleryImageView extends ImageView {

	private static final float MIN_SCALE = 1.0f;
	private static final float MAX_SCALE = 4.0f;

	private final int mImageWidth;
	private final int mImageHeight;
	/** Fits the image into the view */
	private final Matrix mBaseMatrix = new Matrix();
	/** The zoom on top of the fitted image */
	private final Matrix mZoomMatrix = new Matrix();
	private final Matrix mDisplayMatrix = new Matrix();
	private final float[] mValues = new float[9];
	private final Handler mHandler = new Handler();

	public GalleryImageView(Context context, int imageWidth, int imageHeight) {
		super(context);
		mImageWidth = imageWidth;
		mImageHeight = imageHeight;
		setScaleType(ScaleType.MATRIX);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (changed) {
			float scale = getScale();
			fitImage(right - left, bottom - top);
			mZoomMatrix.reset();
			zoomTo(scale, (right - left) / 2f, (bottom - top) / 2f, 0);
		}
	}

	private void fitImage(int viewWidth, int viewHeight) {
		mBaseMatrix.reset();
		if (mImageWidth <= 0 || mImageHeight <= 0 || viewWidth <= 0 || viewHeight <= 0) {
			return;
		}
		float scale = Math.min((float) viewWidth / mImageWidth, (float) viewHeight / mImageHeight);
		mBaseMatrix.postScale(scale, scale);
		mBaseMatrix.postTranslate((viewWidth - mImageWidth * scale) / 2f,
				(viewHeight - mImageHeight * scale) / 2f);
	}

	private void applyMatrix() {
		mDisplayMatrix.set(mBaseMatrix);
		mDisplayMatrix.postConcat(mZoomMatrix);
		setImageMatrix(mDisplayMatrix);
	}

	public float getScale() {
		mZoomMatrix.getValues(mValues);
		return mValues[Matrix.MSCALE_X];
	}

	/** Zooms about (centerX, centerY), view coordinates, within 1..4 times the fitted size */
	public void zoomTo(float scale, final float centerX, final float centerY, final float durationMs) {
		final float target = Math.max(MIN_SCALE, Math.min(MAX_SCALE, scale));
		final float start = getScale();
		if (durationMs <= 1) {
			scaleBy(target / start, centerX, centerY);
			return;
		}
		final long startTime = SystemClock.uptimeMillis();
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				float t = Math.min(1f, (SystemClock.uptimeMillis() - startTime) / durationMs);
				scaleBy((start + (target - start) * t) / getScale(), centerX, centerY);
				if (t < 1f) {
					// the next step waits a frame, so time moves on between the steps
					mHandler.postDelayed(this, 16);
				}
			}
		});
	}

	private void scaleBy(float factor, float centerX, float centerY) {
		mZoomMatrix.postScale(factor, factor, centerX, centerY);
		if (getScale() <= MIN_SCALE + 0.001f) {
			mZoomMatrix.reset();
		}
		applyMatrix();
	}

	/** Moves the zoomed image by (dx, dy) */
	public void panBy(float dx, float dy) {
		if (getScale() > MIN_SCALE) {
			mZoomMatrix.postTranslate(dx, dy);
			applyMatrix();
		}
	}
}
