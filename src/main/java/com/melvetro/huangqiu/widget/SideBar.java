/*
 * The bar's height is split into 27 equal cells, one per entry of LETTERS; onDraw places each
 * letter in its cell and dispatchTouchEvent maps the finger's y back to the same cell. The touched
 * index is kept in choose, which drives the highlight and stops repeat reports while the finger
 * stays in one cell.
 */
package com.melvetro.huangqiu.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

/**
 * The letter index beside a sorted list: A to Z and "#" top to bottom. Touching or sliding over it
 * reports each new letter to the OnTouchingLetterChangedListener and shows it large in the text
 * view given by setTextView until the finger lifts.
 */
public class SideBar extends View {

	public static final String[] LETTERS = { "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q",
			"R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#" };

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Index into LETTERS of the touched letter, or -1 when no finger is down.
	 */
	private int choose = -1;
	private TextView textDialog;
	private OnTouchingLetterChangedListener listener;

	public interface OnTouchingLetterChangedListener {
		void onTouchingLetterChanged(String s);
	}

	public SideBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setTextView(TextView textDialog) {
		this.textDialog = textDialog;
	}

	public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int width = getWidth();
		float cell = (float) getHeight() / LETTERS.length;
		// Example: a 540 px bar gives 20 px cells and 16 px text, capped at 14 dp, which is 14 px
		// at density 1.
		paint.setTextSize(Math.min(cell * 0.8f, 14 * getResources().getDisplayMetrics().density));
		for (int i = 0; i < LETTERS.length; i++) {
			paint.setColor(i == choose ? Color.BLUE : Color.DKGRAY);
			paint.setTypeface(i == choose ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
			float x = (width - paint.measureText(LETTERS[i])) / 2;
			// The baseline sits 80% down the cell: with 20 px cells the first letter's baseline is
			// at 16 px.
			canvas.drawText(LETTERS[i], x, cell * (i + 1) - cell * 0.2f, paint);
		}
	}

	/**
	 * Handles every event here without calling super, and returns true to keep the whole gesture.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// Example: y 105 on a 540 px bar gives 105 / 540 × 27 = 5.25, so index 5, "F"; indexes
		// outside 0 to 26 are ignored below.
		int index = (int) (event.getY() / getHeight() * LETTERS.length);
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			setBackgroundColor(Color.TRANSPARENT);
			choose = -1;
			if (textDialog != null) {
				textDialog.setVisibility(View.INVISIBLE);
			}
			invalidate();
			break;
		default:
			setBackgroundColor(0x22000000);
			if (index != choose && index >= 0 && index < LETTERS.length) {
				choose = index;
				if (listener != null) {
					listener.onTouchingLetterChanged(LETTERS[index]);
				}
				if (textDialog != null) {
					textDialog.setText(LETTERS[index]);
					textDialog.setVisibility(View.VISIBLE);
				}
				invalidate();
			}
			break;
		}
		return true;
	}
}
