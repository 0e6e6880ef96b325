package com.melvetro.huangqiu.widget;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The refresh header of ElasticScrollView, RefreshListView and PullRefreshScrollView: a text row
 * kept above the top by a negative top padding. The widget passes it each touch with whether its
 * content is at its top; pulling down from there shows the header, and letting go once it is
 * fully out starts refreshing, which holds it open until hide.
 */
class RefreshHeader {

	/** the finger moves this many times farther than the header */
	private static final int RATIO = 3;
	private static final int DONE = 0;
	private static final int PULL_TO_REFRESH = 1;
	private static final int RELEASE_TO_REFRESH = 2;
	private static final int REFRESHING = 3;

	private final LinearLayout headView;
	private final TextView headText;
	private final int headHeight;
	private int state = DONE;
	private boolean recording = false;
	private float startY;

	/**
	 * Adds the header to parent at the end.
	 */
	RefreshHeader(Context context, LinearLayout parent) {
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
		parent.addView(headView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	/**
	 * Follows one touch; atTop says the content is scrolled to its top. True when this touch lets
	 * go of a pull past the header, which starts refreshing.
	 */
	boolean onTouchEvent(MotionEvent event, boolean atTop) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			recording = atTop;
			startY = event.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			if (!recording && atTop) {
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
			recording = false;
			if (state == RELEASE_TO_REFRESH) {
				setState(REFRESHING);
				return true;
			} else if (state == PULL_TO_REFRESH) {
				setState(DONE);
			}
			break;
		}
		return false;
	}

	/** True while a pull shows part of the header. */
	boolean isPulled() {
		return state == PULL_TO_REFRESH || state == RELEASE_TO_REFRESH;
	}

	boolean isRefreshing() {
		return state == REFRESHING;
	}

	/**
	 * Ends the refresh but leaves the header open with the result text until hide.
	 */
	void showResult(String result) {
		state = DONE;
		headText.setText(result);
	}

	void hide() {
		setState(DONE);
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
