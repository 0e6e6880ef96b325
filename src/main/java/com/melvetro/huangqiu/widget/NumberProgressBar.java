/*
 * setProgress clamps its input to 0..100 and redraws; onDraw splits the width inside the padding
 * into a blue part, the percentage text with a gap on each side, and a grey part, the text moving
 * right as progress grows.
 */
package com.melvetro.huangqiu.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A thin progress bar with its percentage written at the end of the done part: the done part
 * blue, the rest grey, progress from 0 to 100.
 */
public class NumberProgressBar extends View {

	private static final int MAX = 100;
	private static final int REACHED_COLOR = 0xff3498db;
	private static final int UNREACHED_COLOR = 0xffcccccc;

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int progress = 0;

	public NumberProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setTextSize(12 * context.getResources().getDisplayMetrics().scaledDensity);
	}

	public void setProgress(int progress) {
		this.progress = Math.max(0, Math.min(MAX, progress));
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int height = (int) (paint.getTextSize() * 1.5f) + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float density = getResources().getDisplayMetrics().density;
		float left = getPaddingLeft();
		float right = getWidth() - getPaddingRight();
		float centerY = getHeight() / 2f;
		float barHeight = 2 * density;
		float gap = 3 * density;
		String text = progress + "%";
		float textWidth = paint.measureText(text);
		// The text's start moves across the width left after the text and both gaps: with 300 px,
		// 30 px of text and 6 px gaps, 50% puts it at 129.
		float textStart = left + (right - left - textWidth - 2 * gap) * progress / MAX;
		paint.setColor(REACHED_COLOR);
		// At 0% textStart equals left so no blue is drawn, and at 100% unreachedStart equals right
		// so no grey is drawn.
		if (textStart > left) {
			canvas.drawRect(left, centerY - barHeight / 2, textStart, centerY + barHeight / 2, paint);
		}
		// The text is painted in the reached colour; subtracting half of descent plus ascent
		// centres it vertically on the bar.
		canvas.drawText(text, textStart + gap, centerY - (paint.descent() + paint.ascent()) / 2, paint);
		float unreachedStart = textStart + textWidth + 2 * gap;
		if (unreachedStart < right) {
			paint.setColor(UNREACHED_COLOR);
			canvas.drawRect(unreachedStart, centerY - barHeight / 2, right, centerY + barHeight / 2, paint);
		}
	}
}
