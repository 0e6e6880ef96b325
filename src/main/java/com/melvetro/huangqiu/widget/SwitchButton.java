package com.melvetro.huangqiu.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.CompoundButton;

/**
 * An on/off switch: a rounded track, green when checked and grey when not, with a white knob at
 * the right or left end. A tap toggles it and calls the OnCheckedChangeListener.
 */
public class SwitchButton extends CompoundButton {

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF track = new RectF();

	public SwitchButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setClickable(true);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float density = getResources().getDisplayMetrics().density;
		setMeasuredDimension(resolveSize((int) (52 * density), widthMeasureSpec), resolveSize((int) (30 * density), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float inset = 2 * getResources().getDisplayMetrics().density;
		track.set(inset, inset, getWidth() - inset, getHeight() - inset);
		float radius = track.height() / 2;
		paint.setColor(isChecked() ? 0xff4cd964 : 0xffcccccc);
		canvas.drawRoundRect(track, radius, radius, paint);
		paint.setColor(Color.WHITE);
		float knobX = isChecked() ? track.right - radius : track.left + radius;
		canvas.drawCircle(knobX, track.centerY(), radius - inset, paint);
	}
}
