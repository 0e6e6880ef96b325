/*
 * A ListView that measures to the full height of its rows, so inside BaseCommunityRefresh's
 * ScrollView it shows every item and the outer view does the scrolling.
 */
package com.garrivan.refresh_view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * 对ListView的扩展，改变测量大小模式为AT_MOST
 */
public class ScrollViewListView extends ListView {
	
	public ScrollViewListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public ScrollViewListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public ScrollViewListView(Context context) {
		super(context);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Integer.MAX_VALUE >> 2 is the largest size that fits in a MeasureSpec's size bits.
		int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
		super.onMeasure(widthMeasureSpec, expandSpec);
	}
	
}
