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
 * ScrollView with pull-to-refresh. Its one child is a vertical layout: a refresh header at index 0,
 * hidden above the top, then the rows added with addChild (and any child the layout file gives).
 * Pulling down at the top shows the header; letting go once it is fully out calls the
 * OnRefreshListener once, and onRefreshComplete hides it again.
 */
public class ElasticScrollView extends ScrollView {

	/** the finger moves this many times farther than the header */
	private static final int RATIO = 3;
	private static final int DONE = 0;
	private static final int PULL_TO_REFRESH = 1;
	private static final int RELEASE_TO_REFRESH = 2;
	private static final int REFRESHING = 3;

	protected LinearLayout innerLayout;
	private LinearLayout headView;
	private TextView headText;
	private int headHeight;
	private int state = DONE;
	private boolean recording = false;
	private float startY;
	private OnRefreshListener refreshListener;
	private ScrollListen scrollListen;

	public interface OnRefreshListener {
		void onRefresh();
	}

	public interface ScrollListen {
		void onScroll();
	}

	public ElasticScrollView(Context context) {
		super(context);
		init(context);
		addView(innerLayout);
	}

	public ElasticScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		innerLayout = new LinearLayout(context);
		innerLayout.setOrientation(LinearLayout.VERTICAL);
		headView = new LinearLayout(context);
		headView.setGravity(Gravity.CENTER);
		headText = new TextView(context);
		headText.setTextColor(Color.GRAY);
		int padding = (int) (12 * context.getResources().getDisplayMetrics().density);
		headText.setPadding(0, padding, 0, padding);
		headView.addView(headText);
		headText.setText("下拉刷新");
		headView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		headHeight = headView.getMeasuredHeight();
		headView.setPadding(0, -headHeight, 0, 0);
		innerLayout.addView(headView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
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
		setState(DONE);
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
		if (refreshListener != null) {
			switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				recording = getScrollY() == 0;
				startY = event.getY();
				break;
			case MotionEvent.ACTION_MOVE:
				if (!recording && getScrollY() == 0) {
					recording = true;
					startY = event.getY();
				}
				if (recording && state != REFRESHING) {
					int pull = (int) ((event.getY() - startY) / RATIO);
					if (pull > 0) {
						setState(pull >= headHeight ? RELEASE_TO_REFRESH : PULL_TO_REFRESH);
						headView.setPadding(0, pull - headHeight, 0, 0);
					} else if (state != DONE) {
						setState(DONE);
					}
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (state == RELEASE_TO_REFRESH) {
					setState(REFRESHING);
					refreshListener.onRefresh();
				} else if (state == PULL_TO_REFRESH) {
					setState(DONE);
				}
				recording = false;
				break;
			}
		}
		return super.dispatchTouchEvent(event);
	}

	private void setState(int state) {
		this.state = state;
		switch (state) {
		case DONE:
			headText.setText("下拉刷新");
			headView.setPadding(0, -headHeight, 0, 0);
			break;
		case PULL_TO_REFRESH:
			headText.setText("下拉刷新");
			break;
		case RELEASE_TO_REFRESH:
			headText.setText("松开刷新");
			break;
		case REFRESHING:
			headText.setText("正在刷新...");
			headView.setPadding(0, 0, 0, 0);
			break;
		}
	}
}
