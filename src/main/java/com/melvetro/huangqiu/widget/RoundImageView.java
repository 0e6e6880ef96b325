/*
 * Each onDraw turns the current drawable into a bitmap, asks getDrawBounds and getCornerRadius for
 * the area and corner size, and paints the bitmap through a shader whose matrix does the centre
 * crop, clipped by drawing a rounded rectangle. Both getters are protected so a subclass can
 * change the area or the radius; with no bitmap or an empty area the superclass draws instead.
 */
package com.melvetro.huangqiu.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

/**
 * Image view that draws its picture centre-cropped into a rectangle with rounded corners (6 dp).
 * It can load by URL like NetworkImageView or be filled by any image loader.
 */
public class RoundImageView extends CustomImageView {

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Matrix shaderMatrix = new Matrix();
	private final RectF bounds = new RectF();
	private final float cornerRadius;

	public RoundImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		cornerRadius = 6 * context.getResources().getDisplayMetrics().density;
	}

	/**
	 * The area the picture fills: the view inside its padding.
	 */
	protected void getDrawBounds(RectF bounds) {
		bounds.set(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
	}

	/**
	 * Receives the current bounds so an override can derive the radius from the size.
	 */
	protected float getCornerRadius(RectF bounds) {
		return cornerRadius;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Bitmap bitmap = toBitmap(getDrawable());
		getDrawBounds(bounds);
		if (bitmap == null || bounds.width() <= 0 || bounds.height() <= 0) {
			super.onDraw(canvas);
			return;
		}
		// centre crop: the larger of the two scales fills the bounds
		float scale = Math.max(bounds.width() / bitmap.getWidth(), bounds.height() / bitmap.getHeight());
		// Example: bounds 100×100 and a 200×100 bitmap give scales 0.5 and 1, so scale is 1 and
		// the x shift (100 - 200) / 2 = -50 crops 50 px off each side.
		shaderMatrix.setScale(scale, scale);
		shaderMatrix.postTranslate(bounds.left + (bounds.width() - bitmap.getWidth() * scale) / 2,
				bounds.top + (bounds.height() - bitmap.getHeight() * scale) / 2);
		// Clamp only matters at the edges; after the centre crop the bitmap covers the bounds.
		BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		shader.setLocalMatrix(shaderMatrix);
		paint.setShader(shader);
		float radius = getCornerRadius(bounds);
		canvas.drawRoundRect(bounds, radius, radius, paint);
	}

	private static Bitmap toBitmap(Drawable drawable) {
		if (drawable == null) {
			return null;
		}
		if (drawable instanceof BitmapDrawable) {
			return ((BitmapDrawable) drawable).getBitmap();
		}
		int width = drawable.getIntrinsicWidth();
		int height = drawable.getIntrinsicHeight();
		// Drawables without an intrinsic size, such as a plain colour, give no bitmap, so drawing
		// falls back to the superclass.
		if (width <= 0 || height <= 0) {
			return null;
		}
		// A non-bitmap drawable is rendered into a new bitmap on every draw.
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, width, height);
		drawable.draw(canvas);
		return bitmap;
	}
}
