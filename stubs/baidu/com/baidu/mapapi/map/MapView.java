// Stand-in for the Baidu map SDK's MapView: a view that draws no map. It keeps its BaiduMap, holds four
// empty child views where the map's own controls (which the code hides) stand, and hands each tap or
// click (at the view's centre when no touch point is known) to the BaiduMap.
package com.baidu.mapapi.map;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {

	private final BaiduMap baiduMap = new BaiduMap(this);
	private float tapX = -1;
	private float tapY = -1;

	public MapView(Context context) {
		this(context, null);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		for (int i = 0; i < 4; i++) {
			addView(new View(context));
		}
		setClickable(true);
	}

	public BaiduMap getMap() {
		return baiduMap;
	}

	/** Drawing no map, the stand-in holds nothing to release. */
	public void onDestroy() {
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			tapX = event.getX();
			tapY = event.getY();
		}
		return super.onTouchEvent(event);
	}

	@Override
	public boolean performClick() {
		boolean handled = super.performClick();
		float x = tapX < 0 ? getWidth() / 2f : tapX;
		float y = tapY < 0 ? getHeight() / 2f : tapY;
		tapX = -1;
		tapY = -1;
		baiduMap.onTap(x, y);
		return handled;
	}
}
