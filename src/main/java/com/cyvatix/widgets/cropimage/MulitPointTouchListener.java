/*
 * Drives pan, pinch-zoom and tap handling for an ImageView by editing an image Matrix, with the
 * shared mode field tracking the current gesture. A first finger down snapshots the matrix and
 * start point and enters CLICK. Moving past the touch slop switches to DRAG, and a second finger
 * more than 10 px away switches to ZOOM, which scales around the view centre by the ratio of
 * finger distances. Lifting in CLICK calls performClickAction. Lifting after shrinking below the
 * starting scale plays a scale animation, then restores the matrix captured on the first touch;
 * touches are swallowed until the animation ends.
 */
package com.cyvatix.widgets.cropimage;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;

public abstract class MulitPointTouchListener implements View.OnTouchListener {

	/**
	 * matrix is the working transform written to the view after each handled event; savedMatrix is
	 * the snapshot each move rebuilds from, so repeated MOVE events do not compound their
	 * translations or scales.
	 */
	Matrix                   matrix       = new Matrix();
	Matrix                   savedMatrix  = new Matrix();

	// 添加最开始的状态，以便退出的时候复原
	private Matrix           startShowMatrix;
	/**
	 * Copy of the image matrix taken on the first touch ever seen, set back on the view when the
	 * snap-back animation ends.
	 */
	private Matrix           normalShowMatrix;
	/**
	 * startScale is set to 1 on the first ACTION_DOWN, so the snap-back fires whenever the last
	 * pinch ratio is below 1.
	 */
	private float            startScale;
	/**
	 * Ratio of current to initial finger distance in the latest zoom step, e.g. fingers 200 px
	 * apart shrinking to 100 px give 0.5.
	 */
	private float            endScale;

	static final int         NONE         = 0;
	static final int         DRAG         = 1;
	static final int         ZOOM         = 2;
	static final int         CLICK        = 3;
	int                      mode         = NONE;

	// Remember some things for zooming
	PointF                   start        = new PointF();
	PointF                   mid          = new PointF();
	float                    oldDist      = 1f;

	// 是否可以拖动图片
	private boolean          isCanDrag;

	// 动画的时候不接受事件
	private boolean          isInAnimation;

	public abstract boolean
			performClickAction();

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Returning true consumes the event, so nothing moves the matrix while the snap-back runs.
		if (isInAnimation) return true;

		final ImageView view = (ImageView) v;
		// The view only honours setImageMatrix in MATRIX scale type.
		view.setScaleType(ImageView.ScaleType.MATRIX);
		if (normalShowMatrix == null)
			normalShowMatrix = new Matrix(view.getImageMatrix());

		// Masking drops the pointer index bits so that second-finger POINTER_DOWN and POINTER_UP
		// match their cases.
		switch (event.getAction() & MotionEvent.ACTION_MASK) {

			case MotionEvent.ACTION_DOWN:
				// 当开始放大的时候，需要根据需求缩放，所以记住最初状态得Matrix和缩放系数 1
				if (startShowMatrix == null) {
					startShowMatrix = view.getImageMatrix();
					startScale = 1;
				}
				matrix.set(view.getImageMatrix());
				savedMatrix.set(matrix);
				start.set(event.getX(), event.getY());
				// 就认为它处于点击情况->仅限单击事情处理
				mode = CLICK;
				break;

			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_POINTER_UP:

				if (mode == CLICK) {
					mode = NONE;
					return performClickAction();
				}
				if (mode == ZOOM && endScale < startScale) {
					mode = NONE;
					// 缩小到原来一下会做回弹动画
					zoomAnimation(view);
					return true;
				}
				mode = NONE;
				break;

			case MotionEvent.ACTION_POINTER_DOWN:
				oldDist = spacing(event);
				// Below 10 px the pinch is ignored, which also keeps the later newDist / oldDist
				// division away from a near-zero divisor.
				if (oldDist > 10f) {
					savedMatrix.set(matrix);
					// The zoom pivot is the view centre, not the point between the fingers.
					midPoint(mid, view);
					mode = ZOOM;
				}
				break;
			case MotionEvent.ACTION_MOVE:

				if (mode == DRAG) {
					// Once in DRAG, moves return false and leave the matrix as set by the move
					// that crossed the slop.
					return false;
				} else if (mode == CLICK) {
					matrix.set(savedMatrix);
					// 移动超过触摸阈值后转为拖动
					int dis = ViewConfiguration.getTouchSlop();
					// A move counts as a drag only when either axis exceeds the system touch slop
					// from the down point.
					if (Math.abs(event.getX() - start.x) > dis
							|| Math.abs(event.getY() - start.y) > dis) {
						mode = DRAG;
						if (isCanDrag) {
							matrix.postTranslate(event.getX() - start.x, event.getY() - start.y);
						}
					}

				} else if (mode == ZOOM) {
					float newDist = spacing(event);
					if (newDist > 10f) {
						matrix.set(savedMatrix);
						// Each step rescales savedMatrix from scratch, e.g. oldDist 100 and
						// newDist 150 give 1.5 applied once, not cumulatively.
						endScale = newDist / oldDist;
						matrix.postScale(endScale, endScale, mid.x, mid.y);
					}
				}
				break;
		}

		view.setImageMatrix(matrix);
		return true; // indicate event was handled
	}

	/**
	 * Determine the space between the first two fingers
	 */
	private float spacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return FloatMath.sqrt(x * x + y * y);
	}

	/**
	 * Calculate the center point of the view
	 */
	private void midPoint(PointF point, View view) {
		float x = view.getWidth();
		float y = view.getHeight();
		point.set(x / 2, y / 2);
	}

	// 缩放动画
	private void zoomAnimation(final View view) {
		// Inverts the shrink so the view animates back to its start size, e.g. endScale 0.5 gives
		// scale 2 around the same centre.
		final float scale = startScale / endScale;
		final ScaleAnimation zoom = new ScaleAnimation(1f, scale, 1f, scale, mid.x, mid.y);
		zoom.setInterpolator(new AccelerateDecelerateInterpolator());
		zoom.setDuration(200L);
		zoom.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				isInAnimation = true;
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				((ImageView) view).setImageMatrix(normalShowMatrix);
				startShowMatrix = null;
				isInAnimation = false;
			}
		});
		zoom.setFillEnabled(true);
		// Fill-after holds the animation's end frame, after the end callback has already restored
		// normalShowMatrix.
		zoom.setFillAfter(true);
		zoom.setFillBefore(false);
		view.startAnimation(zoom);
	}

}
