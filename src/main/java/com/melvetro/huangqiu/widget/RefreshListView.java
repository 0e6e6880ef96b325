package com.melvetro.huangqiu.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

/**
 * ListView with pull-to-refresh. Its header (list position 0, also when refreshing is off) starts
 * with a refresh row hidden above the top: pulling down from the first row shows it, letting go
 * once it is fully out calls the OnRefreshListener once, and onRefreshComplete hides it again.
 */
public class RefreshListView extends ListView {

	private static final int RATIO = 3;
	private static final int DONE = 0;
	private static final int PULL_TO_REFRESH = 1;
	private static final int RELEASE_TO_REFRESH = 2;
	private static final int REFRESHING = 3;

	/** the header view; subclasses add their own rows under the refresh row */
	protected LinearLayout headView;
	private LinearLayout refreshView;
	private TextView refreshText;
	private int refreshHeight;
	private int state = DONE;
	private boolean recording = false;
	private float startY;
	private boolean canRefresh = true;
	private OnRefreshListener refreshListener;

	public interface OnRefreshListener {
		void onRefresh();
	}

	public RefreshListView(Context context) {
		super(context);
		init(context);
	}

	public RefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		headView = new LinearLayout(context);
		headView.setOrientation(LinearLayout.VERTICAL);
		refreshView = new LinearLayout(context);
		refreshView.setGravity(Gravity.CENTER);
		refreshText = new TextView(context);
		refreshText.setTextColor(Color.GRAY);
		int padding = (int) (12 * context.getResources().getDisplayMetrics().density);
		refreshText.setPadding(0, padding, 0, padding);
		refreshText.setText("下拉刷新");
		refreshView.addView(refreshText);
		refreshView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		refreshHeight = refreshView.getMeasuredHeight();
		refreshView.setPadding(0, -refreshHeight, 0, 0);
		headView.addView(refreshView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		headView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		addHeaderView(headView, null, false);
	}

	public void setCanRefresh(boolean canRefresh) {
		this.canRefresh = canRefresh;
	}

	/**
	 * This list has no load-more footer; the callers keep it off.
	 */
	public void setCanLoadMore(boolean canLoadMore) {
	}

	public void setOnRefreshListener(OnRefreshListener refreshListener) {
		this.refreshListener = refreshListener;
	}

	public void onRefreshComplete() {
		setState(DONE);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (canRefresh && refreshListener != null) {
			switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				recording = isAtTop();
				startY = event.getY();
				break;
			case MotionEvent.ACTION_MOVE:
				if (!recording && isAtTop()) {
					recording = true;
					startY = event.getY();
				}
				if (recording && state != REFRESHING) {
					int pull = (int) ((event.getY() - startY) / RATIO);
					if (pull > 0) {
						setState(pull >= refreshHeight ? RELEASE_TO_REFRESH : PULL_TO_REFRESH);
						refreshView.setPadding(0, pull - refreshHeight, 0, 0);
						setSelection(0);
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
		return super.onTouchEvent(event);
	}

	private boolean isAtTop() {
		return getFirstVisiblePosition() == 0 && (getChildCount() == 0 || getChildAt(0).getTop() >= getPaddingTop());
	}

	private void setState(int state) {
		this.state = state;
		switch (state) {
		case DONE:
			refreshText.setText("下拉刷新");
			refreshView.setPadding(0, -refreshHeight, 0, 0);
			break;
		case PULL_TO_REFRESH:
			refreshText.setText("下拉刷新");
			break;
		case RELEASE_TO_REFRESH:
			refreshText.setText("松开刷新");
			break;
		case REFRESHING:
			refreshText.setText("正在刷新...");
			refreshView.setPadding(0, 0, 0, 0);
			break;
		}
	}
}
