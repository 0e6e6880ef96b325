/*
 * A ListView of replies nested inside a row of an outer list. It measures to the full height of
 * its content and reports clicks and long presses with both the outer row position stored by
 * bindAdapter and the reply's own position.
 */
package com.garrivan.refresh_view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.melvetro.huangqiu.dawm.adapter.ReplyAdapter;

public class ReplyListView extends ListView {

	private int position;
	private ReplyActionListener listener = null;
	
	public static interface ReplyActionListener {
		
		void onItemClick2(int parentPosition, int position);

		void onItemLongClick3(int parentPosition, int position);
	}
	
	public ReplyListView(Context context) {
		super(context);
	}
	
	public ReplyListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public ReplyListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Integer.MAX_VALUE >> 2 is the largest size a MeasureSpec holds; with AT_MOST the list
		// measures every row and takes their total height instead of scrolling.
		int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
		super.onMeasure(widthMeasureSpec, expandSpec);
	}
	
	public final void bindAdapter(ReplyAdapter replyAdapter, int position) {
		// A null adapter leaves the earlier position, listeners and adapter in place.
		if (replyAdapter != null) {
			this.position = position;
			setOnItemClickListener(new OnItemClickListener() {
				
				@Override
				public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					if (listener != null) {
						listener.onItemClick2(ReplyListView.this.position, position);
					}
				}
			});
			setOnItemLongClickListener(new OnItemLongClickListener() {
				
				@Override
				public final boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
					if (listener != null) {
						listener.onItemLongClick3(ReplyListView.this.position, position);
					}
					// Long presses are always consumed, even with no listener, so no regular click
					// follows them.
					return true;
				}
			});
			setAdapter(replyAdapter);
		}
	}
	
	public final void setReplyActionListener(ReplyActionListener listener) {
		this.listener = listener;
	}
	
}
