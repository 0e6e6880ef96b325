package com.melvetro.huangqiu.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;

/**
 * ListView with pull-to-refresh. Its header (list position 0, also when refreshing is off) starts
 * with a refresh row hidden above the top: pulling down from the first row shows it, letting go
 * once it is fully out calls the OnRefreshListener once, and onRefreshComplete hides it again.
 */
public class RefreshListView extends ListView {

	/** the header view; subclasses add their own rows under the refresh row */
	protected LinearLayout headView;
	private RefreshHeader refreshHeader;
	private boolean canRefresh = true;
	private OnRefreshListener refreshListener;

	public interface OnRefreshListener {
		void onRefresh();
	}

	public RefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		headView = new LinearLayout(context);
		headView.setOrientation(LinearLayout.VERTICAL);
		refreshHeader = new RefreshHeader(context, headView);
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
		refreshHeader.hide();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (canRefresh && refreshListener != null) {
			if (refreshHeader.onTouchEvent(event, isAtTop())) {
				refreshListener.onRefresh();
			} else if (event.getActionMasked() == MotionEvent.ACTION_MOVE && refreshHeader.isPulled()) {
				setSelection(0);
			}
		}
		return super.onTouchEvent(event);
	}

	private boolean isAtTop() {
		return getFirstVisiblePosition() == 0 && (getChildCount() == 0 || getChildAt(0).getTop() >= getPaddingTop());
	}
}
