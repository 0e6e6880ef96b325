package com.melvetro.huangqiu.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * A refresh header above a ScrollView (getRefreshView) whose only child is the layout holding the
 * content views. Pulling the ScrollView down from its top past the header's height and letting go
 * calls the LsnRefreshListener once; completeRefresh shows the result and hides the header.
 */
public class PullRefreshScrollView extends LinearLayout {

	private static final int RATIO = 3;
	private static final long RESULT_SHOWN_MS = 500;

	public enum PullRefreshResult {
		SUCCESS, FAIL
	}

	public interface LsnRefreshListener {
		void onRefresh();
	}

	private LinearLayout headView;
	private TextView headText;
	private int headHeight;
	private ScrollView refreshView;
	private LinearLayout contentLayout;
	private LsnRefreshListener listener;
	private boolean recording = false;
	private boolean refreshing = false;
	private boolean readyToRefresh = false;
	private float startY;
	private final Runnable hideHead = new Runnable() {

		@Override
		public void run() {
			headText.setText("下拉刷新");
			headView.setPadding(0, -headHeight, 0, 0);
		}
	};

	public PullRefreshScrollView(Context context) {
		super(context);
		init(context);
	}

	public PullRefreshScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		setOrientation(VERTICAL);
		headView = new LinearLayout(context);
		headView.setGravity(Gravity.CENTER);
		headText = new TextView(context);
		headText.setTextColor(Color.GRAY);
		int padding = (int) (12 * context.getResources().getDisplayMetrics().density);
		headText.setPadding(0, padding, 0, padding);
		headText.setText("下拉刷新");
		headView.addView(headText);
		headView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		headHeight = headView.getMeasuredHeight();
		headView.setPadding(0, -headHeight, 0, 0);
		addView(headView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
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
		if (!refreshing) {
			return;
		}
		refreshing = false;
		headText.setText(result == PullRefreshResult.SUCCESS ? "刷新成功" : "刷新失败");
		postDelayed(hideHead, RESULT_SHOWN_MS);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		if (listener != null && !refreshing) {
			switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				recording = refreshView.getScrollY() == 0;
				startY = event.getY();
				break;
			case MotionEvent.ACTION_MOVE:
				if (!recording && refreshView.getScrollY() == 0) {
					recording = true;
					startY = event.getY();
				}
				if (recording) {
					int pull = (int) ((event.getY() - startY) / RATIO);
					readyToRefresh = pull >= headHeight;
					headText.setText(readyToRefresh ? "松开刷新" : "下拉刷新");
					headView.setPadding(0, Math.max(pull, 0) - headHeight, 0, 0);
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (recording && readyToRefresh) {
					refreshing = true;
					removeCallbacks(hideHead);
					headText.setText("正在刷新...");
					headView.setPadding(0, 0, 0, 0);
					listener.onRefresh();
				} else {
					headView.setPadding(0, -headHeight, 0, 0);
				}
				recording = false;
				readyToRefresh = false;
				break;
			}
		}
		return super.dispatchTouchEvent(event);
	}
}
