package com.melvetro.huangqiu.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * ScrollView that reports each vertical scroll to an OnScrollChangedListener as (new scroll Y,
 * previous scroll Y), so the listener sees both where the page is and which way it moves.
 */
public class GuideScrollView extends ScrollView {

	private OnScrollChangedListener onScrollChangedListener;

	public GuideScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnScrollChangedListener(OnScrollChangedListener onScrollChangedListener) {
		this.onScrollChangedListener = onScrollChangedListener;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (onScrollChangedListener != null) {
			onScrollChangedListener.onScrollChanged(t, oldt);
		}
	}
}
