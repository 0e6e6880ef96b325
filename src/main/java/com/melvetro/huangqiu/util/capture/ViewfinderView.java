/*
 * Each draw asks CameraManager for the framing rectangle and paints around it; while no result
 * bitmap is set, onDraw schedules its own next redraw of the frame area, so the scan line keeps
 * moving. drawResultBitmap and drawViewfinder switch between the two modes by setting or clearing
 * resultBitmap and redrawing.
 */
package com.melvetro.huangqiu.util.capture;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

/**
 * Drawn over the camera preview: darkens all but the framing square, outlines it and sweeps a
 * red scan line through it; after a scan it shows the frame that was read.
 */
public final class ViewfinderView extends View {

	private static final long ANIMATION_DELAY = 80L;
	private static final int MASK_COLOR = 0x60000000;
	private static final int RESULT_COLOR = 0xb0000000;

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Bitmap resultBitmap;
	private int scanLine = 0;

	public ViewfinderView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		CameraManager cameraManager = CameraManager.get();
		if (cameraManager == null) {
			return;
		}
		Rect frame = cameraManager.getFramingRect();
		int width = getWidth();
		int height = getHeight();
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(resultBitmap != null ? RESULT_COLOR : MASK_COLOR);
		// Four bands cover everything outside the frame: full-width strips above and below it, and
		// strips left and right of it between its top and bottom.
		canvas.drawRect(0, 0, width, frame.top, paint);
		canvas.drawRect(0, frame.top, frame.left, frame.bottom, paint);
		canvas.drawRect(frame.right, frame.top, width, frame.bottom, paint);
		canvas.drawRect(0, frame.bottom, width, height, paint);
		if (resultBitmap != null) {
			canvas.drawBitmap(resultBitmap, null, frame, paint);
			// Returning here skips the delayed invalidate, so the scan animation stops until
			// drawViewfinder clears the bitmap.
			return;
		}
		paint.setColor(Color.GREEN);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(4);
		canvas.drawRect(frame, paint);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.RED);
		// The line moves 8 px per redraw and wraps inside the frame: with a frame 300 px high it
		// goes 0, 8, ... 296, then 304 % 300 = 4.
		scanLine = (scanLine + 8) % frame.height();
		canvas.drawRect(frame.left + 4, frame.top + scanLine, frame.right - 4, frame.top + scanLine + 3, paint);
		postInvalidateDelayed(ANIMATION_DELAY, frame.left, frame.top, frame.right, frame.bottom);
	}

	public void drawViewfinder() {
		resultBitmap = null;
		invalidate();
	}

	/**
	 * Shows the scanned frame instead of the scan line.
	 */
	public void drawResultBitmap(Bitmap barcode) {
		resultBitmap = barcode;
		invalidate();
	}
}
