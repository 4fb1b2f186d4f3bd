package com.cyvatix.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Gallery;

import com.cyvatix.DaysMemoPhotosActivity;

/**
 * The full-screen photo strip: one photo per fling, a tap goes back to the memo, a double tap
 * zooms the photo in or out, and a zoomed photo is dragged instead of the strip. The pinch zoom
 * is the screen's own touch listener.
 */
public class PhotoGallery extends Gallery {

	private static final float DOUBLE_TAP_SCALE = 2.0f;

	private GestureDetector mDoubleTapDetector;
	/** A second finger was down in the current gesture: its end is no tap */
	private boolean mMultiTouch;

	public PhotoGallery(Context context) {
		this(context, null);
	}

	public PhotoGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (context instanceof View.OnTouchListener) {
			setOnTouchListener((View.OnTouchListener) context);
		}
		mDoubleTapDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				if (getContext() instanceof DaysMemoPhotosActivity) {
					((DaysMemoPhotosActivity) getContext()).backToDetails();
				}
				return true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				GalleryImageView image = getSelectedImage();
				if (image != null) {
					float scale = image.getScale() > 1f ? 1f : DOUBLE_TAP_SCALE;
					image.zoomTo(scale, e.getX() - image.getLeft(), e.getY() - image.getTop(), 200);
				}
				return true;
			}
		});
	}

	private GalleryImageView getSelectedImage() {
		View view = getSelectedView();
		return view instanceof GalleryImageView ? (GalleryImageView) view : null;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			mMultiTouch = false;
		} else if (ev.getPointerCount() > 1) {
			mMultiTouch = true;
		}
		if (!mMultiTouch) {
			mDoubleTapDetector.onTouchEvent(ev);
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		// taps are the double-tap detector's; the strip itself makes no item click of them
		return true;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		GalleryImageView image = getSelectedImage();
		if (image != null && image.getScale() > 1f) {
			image.panBy(-distanceX, -distanceY);
			return true;
		}
		return super.onScroll(e1, e2, distanceX, distanceY);
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		GalleryImageView image = getSelectedImage();
		if (mMultiTouch || (image != null && image.getScale() > 1f)) {
			return true;
		}
		// one photo per fling, whatever its speed
		onKeyDown(velocityX > 0 ? KeyEvent.KEYCODE_DPAD_LEFT : KeyEvent.KEYCODE_DPAD_RIGHT, null);
		return true;
	}
}
