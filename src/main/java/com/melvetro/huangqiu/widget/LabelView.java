package com.melvetro.huangqiu.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * A corner ribbon: a short text on a coloured band laid diagonally across a corner of a target
 * view. setTargetView puts the target into a FrameLayout of its size (unless it already sits in
 * one) and the band over it.
 */
public class LabelView extends TextView {

	public enum Gravity {
		RIGHT_TOP
	}

	public LabelView(Context context) {
		super(context);
		setTextColor(Color.WHITE);
		setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		setTypeface(Typeface.DEFAULT_BOLD);
		setGravity(android.view.Gravity.CENTER);
	}

	/**
	 * distance (dp) is how far the band's inner edge stays from the corner.
	 */
	public void setTargetView(View target, int distance, Gravity gravity) {
		ViewGroup parent = (ViewGroup) target.getParent();
		if (parent == null) {
			return;
		}
		FrameLayout frame;
		if (parent instanceof FrameLayout) {
			frame = (FrameLayout) parent;
			// a label set before on this target gives way
			for (int i = frame.getChildCount() - 1; i >= 0; i--) {
				if (frame.getChildAt(i) instanceof LabelView) {
					frame.removeViewAt(i);
				}
			}
		} else {
			int index = parent.indexOfChild(target);
			ViewGroup.LayoutParams targetParams = target.getLayoutParams();
			parent.removeView(target);
			frame = new FrameLayout(getContext());
			parent.addView(frame, index, targetParams);
			frame.addView(target, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		}
		float density = getResources().getDisplayMetrics().density;
		measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		int height = getMeasuredHeight();
		// the band's centre sits on the corner's diagonal, this far from each edge
		int centre = (int) (distance * density) + height;
		int width = Math.max(getMeasuredWidth(), (int) (centre * 2.9f));
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height, android.view.Gravity.TOP | android.view.Gravity.RIGHT);
		params.rightMargin = centre - width / 2;
		params.topMargin = centre - height / 2;
		setRotation(45);
		frame.addView(this, params);
	}
}
