/*
 * addAction builds each row as white text in a vertical list that is the window's content; the
 * window is focusable and touchable outside. A row's click dismisses the window first and then
 * calls the listener, if one is set, with a new ActionItem and the row's index.
 */
package com.melvetro.huangqiu.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * A drop-down list of actions under an anchor view; a tap closes it and reports the action and
 * its position (in the order of addAction) to the OnItemOnClickListener.
 */
public class PopupMenu extends PopupWindow {

	private final Context context;
	private final LinearLayout listLayout;
	/**
	 * Next position to hand out: the first action gets 0, the second 1, and so on.
	 */
	private int count = 0;
	private OnItemOnClickListener itemOnClickListener;

	public interface OnItemOnClickListener {
		void onItemClick(ActionItem item, int position);
	}

	/** The callers tell the actions apart by position only. */
	public static class ActionItem {
	}

	public PopupMenu(Context context, int width, int height) {
		super(context);
		this.context = context;
		listLayout = new LinearLayout(context);
		listLayout.setOrientation(LinearLayout.VERTICAL);
		listLayout.setBackgroundColor(0xee333333);
		setContentView(listLayout);
		setWidth(width);
		setHeight(height);
		setFocusable(true);
		setOutsideTouchable(true);
		// A background drawable, here fully transparent, lets touches outside dismiss the window
		// on older platform versions.
		setBackgroundDrawable(new ColorDrawable(0x00000000));
	}

	public void setItemOnClickListener(OnItemOnClickListener itemOnClickListener) {
		this.itemOnClickListener = itemOnClickListener;
	}

	public void addAction(String title) {
		final ActionItem item = new ActionItem();
		final int position = count++;
		int padding = (int) (12 * context.getResources().getDisplayMetrics().density);
		TextView row = new TextView(context);
		row.setText(title);
		row.setTextColor(Color.WHITE);
		row.setPadding(padding * 2, padding, padding * 2, padding);
		row.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
				if (itemOnClickListener != null) {
					itemOnClickListener.onItemClick(item, position);
				}
			}
		});
		listLayout.addView(row);
	}

	public void show(View anchor) {
		// The window opens below the anchor, aligned with its left edge.
		showAsDropDown(anchor);
	}
}
