/*
 * The concrete refresh list, whose header is a CommunityHeaderView; header taps are relayed by
 * view id to a HeaderClickListener that can be set at any time.
 */
package com.garrivan.refresh_view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class CommunityRefresh extends BaseCommunityRefresh {

	private HeaderClickListener headerClickListener = null;
	
	public static interface HeaderClickListener {
		
		void onHeaderClick(int viewId);
	}
	
	public CommunityRefresh(Context context) {
		super(context);
	}
	
	public CommunityRefresh(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public CommunityRefresh(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	protected final View createHeaderView() {
		// This runs from the base constructor before this class's field initializers, so the
		// anonymous listener reads headerClickListener only when a tap arrives.
		CommunityHeaderView view = new CommunityHeaderView(getContext());
		view.setListener(new CommunityHeaderView.HeaderClickListener() {
			
			@Override
			public final void onHeaderClick(int viewId) {
				if (headerClickListener != null) {
					headerClickListener.onHeaderClick(viewId);
				}
			}
		});
		return view;
	}

	public final void setHeaderClickListener(HeaderClickListener headerClickListener) {
		this.headerClickListener = headerClickListener;
	}
	
}
