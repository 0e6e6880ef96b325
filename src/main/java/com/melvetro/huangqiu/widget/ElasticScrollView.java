package com.melvetro.huangqiu.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

/**
 * ScrollView with pull-to-refresh. Its one child is a vertical layout: a refresh header at index 0,
 * hidden above the top, then the rows added with addChild (and any child the layout file gives).
 * Pulling down at the top shows the header; letting go once it is fully out calls the
 * OnRefreshListener once, and onRefreshComplete hides it again.
 */
public class ElasticScrollView extends ScrollView {

	protected LinearLayout innerLayout;
	private RefreshHeader refreshHeader;
	private OnRefreshListener refreshListener;
	private ScrollListen scrollListen;

	public interface OnRefreshListener {
		void onRefresh();
	}

	public interface ScrollListen {
		void onScroll();
	}

	public ElasticScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		innerLayout = new LinearLayout(context);
		innerLayout.setOrientation(LinearLayout.VERTICAL);
		refreshHeader = new RefreshHeader(context, innerLayout);
	}

	/**
	 * A child the layout file gives moves below the header.
	 */
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		while (getChildCount() > 0) {
			View child = getChildAt(0);
			removeViewAt(0);
			innerLayout.addView(child, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}
		addView(innerLayout);
	}

	public void addChild(View child) {
		innerLayout.addView(child);
	}

	/**
	 * Index 1 is the top row, just below the header.
	 */
	public void addChild(View child, int index) {
		innerLayout.addView(child, index);
	}

	public void setonRefreshListener(OnRefreshListener refreshListener) {
		this.refreshListener = refreshListener;
	}

	public void setOnScrollListen(ScrollListen scrollListen) {
		this.scrollListen = scrollListen;
	}

	public void onRefreshComplete() {
		refreshHeader.hide();
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (scrollListen != null) {
			scrollListen.onScroll();
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		if (refreshListener != null && refreshHeader.onTouchEvent(event, getScrollY() == 0)) {
			refreshListener.onRefresh();
		}
		return super.dispatchTouchEvent(event);
	}
}
