/*
 * Lets a ListView take the full height of its rows rather than the height its parent offers, so
 * all rows show when it sits inside a ScrollView.
 */
package com.melvetro.huangqiu.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * 如果listview嵌在scrollview里面，只显示一个item
 * 重写listview的onMeasure解决这个问题
 */
public class ScrollViewListView extends ListView{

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
        //重写onMeasure方法，让listView的高度自适应，展开listView中的item
        int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2,
                MeasureSpec.AT_MOST);
        // MAX_VALUE >> 2 fits a MeasureSpec's 30-bit size field; under AT_MOST the ListView sums
        // its row heights within that bound.
        super.onMeasure(widthMeasureSpec, expandSpec);
	}	
}
