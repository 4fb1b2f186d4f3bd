package com.cyvatix.widgets.android.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * Shows the image fitted in the view with a crop frame over it. Dragging inside the frame moves
 * it, dragging its lower right corner resizes it; the frame keeps its aspect ratio and stays on
 * the image. The frame is kept in the image's own pixels.
 */
public class CropImageView extends ImageView {

	/** Touch slop around the lower right corner that starts a resize, in view pixels. */
	private static final float HANDLE_SIZE = 48f;
	private static final float MIN_SIZE = 16f;

	private final RectF mCrop = new RectF();
	private final Paint mFramePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mDimPaint = new Paint();
	private int mAspectX = 1;
	private int mAspectY = 1;
	private float mLastX;
	private float mLastY;
	private boolean mResizing;

	public CropImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.FIT_CENTER);
		mFramePaint.setStyle(Paint.Style.STROKE);
		mFramePaint.setStrokeWidth(3f);
		mFramePaint.setColor(Color.rgb(0xff, 0x8a, 0x00));
		mDimPaint.setColor(Color.argb(0x88, 0, 0, 0));
	}

	public void setCropAspect(int aspectX, int aspectY) {
		if (aspectX > 0 && aspectY > 0) {
			mAspectX = aspectX;
			mAspectY = aspectY;
		}
		resetCrop();
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		resetCrop();
	}

	/** The frame centred, four fifths of the largest one that fits. */
	private void resetCrop() {
		Drawable d = getDrawable();
		// mCrop is still null while the ImageView constructor sets a drawable.
		if (d == null || mCrop == null) {
			return;
		}
		float w = d.getIntrinsicWidth();
		float h = d.getIntrinsicHeight();
		float cw = w * 4 / 5;
		float ch = cw * mAspectY / mAspectX;
		if (ch > h * 4 / 5) {
			ch = h * 4 / 5;
			cw = ch * mAspectX / mAspectY;
		}
		mCrop.set((w - cw) / 2, (h - ch) / 2, (w + cw) / 2, (h + ch) / 2);
		invalidate();
	}

	/** The frame in the image's pixels. */
	public Rect getCropRect() {
		Rect r = new Rect();
		mCrop.round(r);
		return r;
	}

	private RectF getFrameOnView() {
		RectF frame = new RectF();
		getImageMatrix().mapRect(frame, mCrop);
		frame.offset(getPaddingLeft(), getPaddingTop());
		return frame;
	}

	private float getImageScale() {
		float[] values = new float[9];
		getImageMatrix().getValues(values);
		return values[Matrix.MSCALE_X] > 0 ? values[Matrix.MSCALE_X] : 1f;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (getDrawable() == null) {
			return;
		}
		RectF f = getFrameOnView();
		canvas.drawRect(0, 0, getWidth(), f.top, mDimPaint);
		canvas.drawRect(0, f.bottom, getWidth(), getHeight(), mDimPaint);
		canvas.drawRect(0, f.top, f.left, f.bottom, mDimPaint);
		canvas.drawRect(f.right, f.top, getWidth(), f.bottom, mDimPaint);
		canvas.drawRect(f, mFramePaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		Drawable d = getDrawable();
		if (d == null) {
			return false;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			RectF f = getFrameOnView();
			mResizing = Math.abs(event.getX() - f.right) < HANDLE_SIZE
					&& Math.abs(event.getY() - f.bottom) < HANDLE_SIZE;
			break;
		case MotionEvent.ACTION_MOVE:
			float scale = getImageScale();
			float dx = (event.getX() - mLastX) / scale;
			float dy = (event.getY() - mLastY) / scale;
			float w = d.getIntrinsicWidth();
			float h = d.getIntrinsicHeight();
			if (mResizing) {
				float width = mCrop.width() + Math.max(dx, dy * mAspectX / mAspectY);
				width = Math.max(MIN_SIZE, Math.min(width, w - mCrop.left));
				float height = width * mAspectY / mAspectX;
				if (mCrop.top + height > h) {
					height = h - mCrop.top;
					width = height * mAspectX / mAspectY;
				}
				mCrop.right = mCrop.left + width;
				mCrop.bottom = mCrop.top + height;
			} else {
				dx = Math.max(-mCrop.left, Math.min(dx, w - mCrop.right));
				dy = Math.max(-mCrop.top, Math.min(dy, h - mCrop.bottom));
				mCrop.offset(dx, dy);
			}
			invalidate();
			break;
		}
		mLastX = event.getX();
		mLastY = event.getY();
		return true;
	}
}
