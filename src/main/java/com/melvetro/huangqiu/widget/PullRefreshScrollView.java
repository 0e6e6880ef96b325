package com.melvetro.huangqiu.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

/**
 * A refresh header above a ScrollView (getRefreshView) whose only child is the layout holding the
 * content views. Pulling the ScrollView down from its top past the header's height and letting go
 * calls the LsnRefreshListener once; completeRefresh shows the result and hides the header.
 */
public class PullRefreshScrollView extends LinearLayout {

	private static final long RESULT_SHOWN_MS = 500;

	public enum PullRefreshResult {
		SUCCESS, FAIL
	}

	public interface LsnRefreshListener {
		void onRefresh();
	}

	private RefreshHeader refreshHeader;
	private ScrollView refreshView;
	private LinearLayout contentLayout;
	private LsnRefreshListener listener;
	private final Runnable hideHead = new Runnable() {

		@Override
		public void run() {
			refreshHeader.hide();
		}
	};

	public PullRefreshScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		refreshHeader = new RefreshHeader(context, this);
		refreshView = new ScrollView(context);
		contentLayout = new LinearLayout(context);
		contentLayout.setOrientation(VERTICAL);
		refreshView.addView(contentLayout, new ScrollView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		addView(refreshView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
	}

	public void setOnPullRefreshListener(LsnRefreshListener listener) {
		this.listener = listener;
	}

	/**
	 * The ScrollView; its child 0 is the layout of the content views.
	 */
	public ScrollView getRefreshView() {
		return refreshView;
	}

	public void addContentView(View view) {
		contentLayout.addView(view);
	}

	/**
	 * Index 0 puts the view first.
	 */
	public void addContentView(View view, int index) {
		contentLayout.addView(view, index);
	}

	public void clearContentViews() {
		contentLayout.removeAllViews();
	}

	/**
	 * Ends a refresh the pull started; without one it does nothing.
	 */
	public void completeRefresh(PullRefreshResult result) {
		if (!refreshHeader.isRefreshing()) {
			return;
		}
		refreshHeader.showResult(result == PullRefreshResult.SUCCESS ? "刷新成功" : "刷新失败");
		postDelayed(hideHead, RESULT_SHOWN_MS);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		if (listener != null && refreshHeader.onTouchEvent(event, refreshView.getScrollY() == 0)) {
			removeCallbacks(hideHead);
			listener.onRefresh();
		}
		return super.dispatchTouchEvent(event);
	}
}
