/*
 * The icon is the platform's clear-cancel drawable, sized to the text height, and updateClearIcon
 * puts it into or takes it out of the right compound-drawable slot after every text or focus
 * change.
 */
package com.melvetro.huangqiu.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

/**
 * EditText with a clear icon at its right end, shown while it has focus and text; a tap on the
 * icon empties it.
 */
public class ClearEditText extends EditText {

	private Drawable clearDrawable;

	public ClearEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		clearDrawable = getResources().getDrawable(android.R.drawable.ic_menu_close_clear_cancel);
		int size = (int) getTextSize();
		// setCompoundDrawables uses the drawable's own bounds, so they are set here to a square of
		// the text size.
		clearDrawable.setBounds(0, 0, size, size);
		updateClearIcon();
		addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				updateClearIcon();
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}

	@Override
	protected void onFocusChanged(boolean focused, int direction, android.graphics.Rect previouslyFocusedRect) {
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
		updateClearIcon();
	}

	private void updateClearIcon() {
		Drawable[] drawables = getCompoundDrawables();
		boolean show = hasFocus() && getText().length() > 0;
		// Slots are left, top, right, bottom; only the right one changes, the others are put back
		// as they were.
		setCompoundDrawables(drawables[0], drawables[1], show ? clearDrawable : null, drawables[3]);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The tap counts only on release and only when x falls between the total right padding and
		// the plain right padding, the strip where the icon is drawn.
		if (event.getAction() == MotionEvent.ACTION_UP && getCompoundDrawables()[2] != null
				&& event.getX() > getWidth() - getTotalPaddingRight() && event.getX() < getWidth() - getPaddingRight()) {
			// Emptying the text fires onTextChanged, which removes the icon; returning true keeps
			// this release from reaching the EditText.
			setText("");
			return true;
		}
		return super.onTouchEvent(event);
	}
}
