package com.melvetro.huangqiu.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.melvetro.network.netroid.image.NetworkImageView;

/**
 * The picture view of the lists and grids: loads by URL like NetworkImageView and, unless the
 * layout fixes its height, is as high as the list or grid makes it wide, so pictures line up as
 * squares.
 */
public class CustomImageView extends NetworkImageView {

	public CustomImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
			setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth());
		}
	}
}
