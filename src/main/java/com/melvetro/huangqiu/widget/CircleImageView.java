package com.melvetro.huangqiu.widget;

import android.content.Context;
import android.graphics.RectF;
import android.util.AttributeSet;

/**
 * Round image view: the picture is centre-cropped into the largest circle the view holds, as the
 * avatars and logos are shown.
 */
public class CircleImageView extends RoundImageView {

	public CircleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void getDrawBounds(RectF bounds) {
		super.getDrawBounds(bounds);
		float side = Math.min(bounds.width(), bounds.height());
		bounds.inset((bounds.width() - side) / 2, (bounds.height() - side) / 2);
	}

	@Override
	protected float getCornerRadius(RectF bounds) {
		return bounds.width() / 2;
	}
}
