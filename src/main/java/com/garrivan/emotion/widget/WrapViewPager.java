/*
 * ViewPager whose height follows its first child's measured height whenever the parent does not
 * fix the height exactly. The width is whatever the normal ViewPager measurement gives.
 */
package com.garrivan.emotion.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * 辅助获取当前view的高度，从而决定viewPager的高度
 */
public class WrapViewPager extends ViewPager {

	public WrapViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public WrapViewPager(Context context) {
		super(context);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// Measures only the first child; with EmotionGridView pages, that child reports the full
		// grid height from its own onMeasure.
		View firstChild = getChildAt(0);
		if (firstChild != null) {
			firstChild.measure(widthMeasureSpec, heightMeasureSpec);// 执行childView的测量
		}
		int width = getMeasuredWidth();// 父view的宽度
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		// Example: AT_MOST 800 with a 600 px child gives 600, UNSPECIFIED also gives 600, and
		// EXACTLY 800 stays 800.
		if (heightMode != MeasureSpec.EXACTLY) {
			int h = 0;
			if (firstChild != null){
				h = firstChild.getMeasuredHeight();// firstChild的高度
			}
			if (heightMode == MeasureSpec.AT_MOST) {//wrap_content时
				heightSize = Math.min(h, heightSize);
			} else {//不具体高度，也不是wrap_content
				heightSize = h;
			}
		}
		setMeasuredDimension(width, heightSize);
	}

}
