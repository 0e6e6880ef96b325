/*
 * The shown matrix is built from three parts: baseMatrix fits the picture into the view,
 * zoomMatrix holds the user's zoom and pan, and drawMatrix is their product after edge correction.
 * Both gesture detectors receive every touch and change zoomMatrix through zoomBy or a translate,
 * and every change ends in applyMatrix. scale mirrors the total zoom in zoomMatrix and stays
 * between 1 and 4; a new picture or view size resets it to 1.
 */
package com.melvetro.huangqiu.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * Picture view for browsing: the picture fits the view, pinching zooms it (up to four times),
 * a double tap zooms to twice or back, a drag moves a zoomed picture, and a single tap is
 * reported to the OneClickListner.
 */
public class ZoomableImageView extends ImageView {

	private static final float MAX_SCALE = 4f;
	private static final float DOUBLE_TAP_SCALE = 2f;

	private final Matrix baseMatrix = new Matrix();
	private final Matrix zoomMatrix = new Matrix();
	private final Matrix drawMatrix = new Matrix();
	private final RectF rect = new RectF();
	private final ScaleGestureDetector scaleDetector;
	private final GestureDetector gestureDetector;
	private float scale = 1f;
	private OneClickListner oneClickListner;

	public interface OneClickListner {
		void onOneClicked();
	}

	public ZoomableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {

			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
				return true;
			}
		});
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				if (oneClickListner != null) {
					oneClickListner.onOneClicked();
				}
				return true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				// When zoomed in, the factor 1 / scale returns to 1; otherwise it zooms to 2
				// around the tap.
				zoomBy((scale > 1f ? 1f : DOUBLE_TAP_SCALE) / scale, e.getX(), e.getY());
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				if (scale > 1f) {
					// GestureDetector gives the distance as the previous minus the current
					// position, so it is negated to follow the finger; an unzoomed picture does
					// not move.
					zoomMatrix.postTranslate(-distanceX, -distanceY);
					applyMatrix();
				}
				return true;
			}
		});
	}

	public void setOnOneClickListner(OneClickListner oneClickListner) {
		this.oneClickListner = oneClickListner;
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		resetZoom();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		resetZoom();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		scaleDetector.onTouchEvent(event);
		gestureDetector.onTouchEvent(event);
		// a zoomed picture keeps the drag from the pager
		if (getParent() != null) {
			getParent().requestDisallowInterceptTouchEvent(scale > 1f);
		}
		// Returns true to keep receiving the whole gesture.
		return true;
	}

	private void resetZoom() {
		Drawable drawable = getDrawable();
		// scaleDetector is still null when ImageView's constructor sets a drawable from the
		// layout, and the size is 0 before layout; onSizeChanged redoes the reset then.
		if (scaleDetector == null || drawable == null || getWidth() == 0 || getHeight() == 0) {
			return;
		}
		rect.set(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		baseMatrix.setRectToRect(rect, new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
		zoomMatrix.reset();
		scale = 1f;
		applyMatrix();
	}

	private void zoomBy(float factor, float focusX, float focusY) {
		// Clamps the result to 1 to 4 and shrinks the factor to match: at scale 3 a factor of 2
		// gives target 4 and an applied factor of 4 / 3.
		float target = Math.max(1f, Math.min(MAX_SCALE, scale * factor));
		factor = target / scale;
		scale = target;
		zoomMatrix.postScale(factor, factor, focusX, focusY);
		applyMatrix();
	}

	/**
	 * Keeps the picture centred when smaller than the view and its edges at the view's edges when
	 * larger, then shows it.
	 */
	private void applyMatrix() {
		Drawable drawable = getDrawable();
		if (drawable == null) {
			return;
		}
		drawMatrix.set(baseMatrix);
		drawMatrix.postConcat(zoomMatrix);
		rect.set(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		drawMatrix.mapRect(rect);
		// Example for a wider picture: a 1000 px view and a picture from 100 to 1600 give min(0,
		// -100) + max(0, -600) = -100, moving its left edge to 0.
		float dx = rect.width() <= getWidth() ? (getWidth() - rect.width()) / 2 - rect.left
				: Math.min(0, -rect.left) + Math.max(0, getWidth() - rect.right);
		float dy = rect.height() <= getHeight() ? (getHeight() - rect.height()) / 2 - rect.top
				: Math.min(0, -rect.top) + Math.max(0, getHeight() - rect.bottom);
		// The correction is also folded into zoomMatrix, so later pans and zooms start from the
		// corrected position.
		zoomMatrix.postTranslate(dx, dy);
		drawMatrix.postTranslate(dx, dy);
		setImageMatrix(drawMatrix);
	}
}
