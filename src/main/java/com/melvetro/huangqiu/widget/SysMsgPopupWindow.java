/*
 * The constructor builds a horizontal row of two white text items on a dark background and sizes
 * the window to it. Each item first dismisses the popup, then calls the matching listener method
 * if one is set.
 */
package com.melvetro.huangqiu.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * The long-press menu of a system message: "删除" (delete this one) and "全部删除" (delete all). Its
 * size is its content's natural size, known right after construction.
 */
public class SysMsgPopupWindow extends PopupWindow {

	/**
	 * Set by setOnMenuListener; while it is null, taps on the items only close the popup.
	 */
	private SysMsgPoppupWindowListener listener;

	public interface SysMsgPoppupWindowListener {
		void onDeleteClicked();

		void onDeleteAllClicked();
	}

	public SysMsgPopupWindow(Context context) {
		super(context);
		LinearLayout layout = new LinearLayout(context);
		layout.setBackgroundColor(0xee333333);
		layout.addView(createItem(context, "删除", new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
				if (listener != null) {
					listener.onDeleteClicked();
				}
			}
		}));
		layout.addView(createItem(context, "全部删除", new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
				if (listener != null) {
					listener.onDeleteAllClicked();
				}
			}
		}));
		// Measuring with no limits gives the row's natural size, which becomes the window's fixed
		// width and height.
		layout.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		setContentView(layout);
		setWidth(layout.getMeasuredWidth());
		setHeight(layout.getMeasuredHeight());
		// Focusable with outside touches allowed, so the popup takes key input and touches outside
		// it reach the window.
		setFocusable(true);
		setOutsideTouchable(true);
		setBackgroundDrawable(new ColorDrawable(0x00000000));
	}

	private static TextView createItem(Context context, String text, View.OnClickListener onClick) {
		int padding = (int) (12 * context.getResources().getDisplayMetrics().density);
		TextView item = new TextView(context);
		item.setText(text);
		item.setTextColor(Color.WHITE);
		item.setGravity(Gravity.CENTER);
		// The sides get twice the vertical padding: 12 dp at density 2 gives 24 px top and bottom
		// and 48 px left and right.
		item.setPadding(padding * 2, padding, padding * 2, padding);
		item.setOnClickListener(onClick);
		return item;
	}

	public void setOnMenuListener(SysMsgPoppupWindowListener listener) {
		this.listener = listener;
	}
}
