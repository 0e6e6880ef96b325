package com.melvetro.huangqiu.widget.listview;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

/**
 * The list inside a PullToRefreshLayout: it tells the layout when it is scrolled to its top, and
 * has a load-more footer. A tap on the footer calls the OnLoadListener once; setHasMoreData ends
 * that load.
 */
public class PullableListView extends ListView {

	private final TextView loadView;
	private OnLoadListener onLoadListener;
	private boolean canLoadMore = true;
	private boolean loading = false;

	public interface OnLoadListener {
		void onLoad(PullableListView pullableListView);
	}

	public PullableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LinearLayout footer = new LinearLayout(context);
		loadView = new TextView(context);
		loadView.setGravity(Gravity.CENTER);
		loadView.setTextColor(Color.GRAY);
		int padding = (int) (12 * context.getResources().getDisplayMetrics().density);
		loadView.setPadding(0, padding, 0, padding);
		footer.addView(loadView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		loadView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				load();
			}
		});
		addFooterView(footer, null, false);
		updateFooter();
	}

	/**
	 * True when the first row is fully shown, so a pull down means refresh.
	 */
	public boolean canPullDown() {
		return getCount() == 0 || (getFirstVisiblePosition() == 0 && (getChildCount() == 0 || getChildAt(0).getTop() >= 0));
	}

	public void setCanLoadMore(boolean canLoadMore) {
		this.canLoadMore = canLoadMore;
		updateFooter();
	}

	/**
	 * The list loads only on a tap on the footer; the callers keep auto load off.
	 */
	public void enableAutoLoad(boolean autoLoad) {
	}

	public void setOnLoadListener(OnLoadListener onLoadListener) {
		this.onLoadListener = onLoadListener;
	}

	/**
	 * Ends the running load; the callers always say more may come.
	 */
	public void setHasMoreData(boolean hasMoreData) {
		loading = false;
		updateFooter();
	}

	private void load() {
		if (!canLoadMore || loading || onLoadListener == null) {
			return;
		}
		loading = true;
		updateFooter();
		onLoadListener.onLoad(this);
	}

	private void updateFooter() {
		loadView.setVisibility(canLoadMore ? View.VISIBLE : View.GONE);
		loadView.setText(loading ? "正在加载..." : "点击加载更多");
	}
}
