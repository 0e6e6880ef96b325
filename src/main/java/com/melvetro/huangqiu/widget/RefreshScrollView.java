package com.melvetro.huangqiu.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Pull-to-refresh ScrollView for a detail page: the content from the layout file stays on top and
 * addViews puts the list rows under it, replacing the rows of the previous call.
 */
public class RefreshScrollView extends ElasticScrollView {

	private final List<View> rows = new ArrayList<View>();

	/**
	 * The callers import it under this class's name.
	 */
	public interface OnRefreshListener extends ElasticScrollView.OnRefreshListener {
	}

	public RefreshScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void addViews(List<View> views) {
		for (View row : rows) {
			innerLayout.removeView(row);
		}
		rows.clear();
		if (views != null) {
			for (View row : views) {
				addChild(row);
				rows.add(row);
			}
		}
	}
}
