package com.melvetro.huangqiu.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A vertical layout with an "eye" bar above the content from the layout file. The bar shows a
 * short text (setText) and reports taps to the EyeViewListener; a pull down on the layout opens
 * it, a push up folds it away, and open() opens it from code.
 */
public class PullLayout extends LinearLayout {

	private final TextView eyeView;
	private final int touchSlop;
	private float downY;
	private EyeViewListener eyeViewListener;

	public interface EyeViewListener {
		void onEyeClicked();
	}

	public PullLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		int padding = (int) (12 * context.getResources().getDisplayMetrics().density);
		eyeView = new TextView(context);
		eyeView.setGravity(Gravity.CENTER);
		eyeView.setTextColor(Color.WHITE);
		eyeView.setBackgroundColor(0xff2e7dc8);
		eyeView.setPadding(padding, padding, padding, padding);
		eyeView.setVisibility(View.GONE);
		eyeView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (eyeViewListener != null) {
					eyeViewListener.onEyeClicked();
				}
			}
		});
		addView(eyeView, 0, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	public void setOnEyeViewClickedListener(EyeViewListener eyeViewListener) {
		this.eyeViewListener = eyeViewListener;
	}

	public void setText(String text) {
		eyeView.setText(text);
	}

	public void open() {
		eyeView.setVisibility(View.VISIBLE);
	}

	private void close() {
		eyeView.setVisibility(View.GONE);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downY = event.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			float dy = event.getY() - downY;
			if (dy > touchSlop * 3) {
				open();
			} else if (dy < -touchSlop * 3) {
				close();
			}
			break;
		}
		return super.dispatchTouchEvent(event);
	}
}
