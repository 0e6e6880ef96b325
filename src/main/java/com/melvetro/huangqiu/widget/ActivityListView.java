/*
 * Builds the list header in code: the constructor adds to headView, in order, a guide area 160 dp
 * high holding a ViewPager with a 20 dp dot strip along its bottom, then a white row of four menu
 * entries. Each entry's click is forwarded with its tag to the listener set by setOnMenuListner,
 * and nothing happens while none is set. The entry tagged 33 also holds a red count badge that
 * setMsgTip shows and hideMsgTip hides.
 */
package com.melvetro.huangqiu.widget;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvetro.huangqiu.dawm.R;

/**
 * The home page's pull-to-refresh list. Its header (position 0, getHeadView) holds, under the
 * refresh row, the guide pages (R.id.guidePages with the page dots in R.id.viewGroup) and a menu
 * row whose entries report their tags 11 (activities), 22 (organizations), 33 (activity messages,
 * with the unread count tip) and 44 (about me) to the ActivityMenuListner.
 */
public class ActivityListView extends RefreshListView {

	/**
	 * Parallel to MENU_TAGS: the loop indexes both by the same i, so the two arrays must stay the
	 * same length and order.
	 */
	private static final String[] MENU_TITLES = { "全部活动", "公益机构", "活动消息", "与我相关" };
	private static final int[] MENU_TAGS = { 11, 22, 33, 44 };

	private TextView msgTipView;
	private ActivityMenuListner menuListner;

	public interface ActivityMenuListner {
		void onMenuClicked(int tag);
	}

	public ActivityListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Sizes below are in dp and turned into pixels with this factor, e.g. 160 dp at density 2
		// gives a 320 px guide area.
		float density = context.getResources().getDisplayMetrics().density;
		FrameLayout guideLayout = new FrameLayout(context);
		ViewPager guidePager = new ViewPager(context);
		guidePager.setId(R.id.guidePages);
		guideLayout.addView(guidePager, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		LinearLayout dotLayout = new LinearLayout(context);
		dotLayout.setId(R.id.viewGroup);
		dotLayout.setGravity(Gravity.CENTER);
		FrameLayout.LayoutParams dotParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (20 * density), Gravity.BOTTOM);
		guideLayout.addView(dotLayout, dotParams);
		headView.addView(guideLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (160 * density)));

		LinearLayout menuLayout = new LinearLayout(context);
		menuLayout.setOrientation(LinearLayout.HORIZONTAL);
		menuLayout.setBackgroundColor(Color.WHITE);
		for (int i = 0; i < MENU_TAGS.length; i++) {
			FrameLayout item = new FrameLayout(context);
			TextView title = new TextView(context);
			title.setText(MENU_TITLES[i]);
			title.setTextColor(Color.DKGRAY);
			title.setGravity(Gravity.CENTER);
			title.setPadding(0, (int) (14 * density), 0, (int) (14 * density));
			item.addView(title, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			// Copied into a final local so each click listener reports its own entry's tag rather
			// than the loop variable.
			final int tag = MENU_TAGS[i];
			item.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (menuListner != null) {
						menuListner.onMenuClicked(tag);
					}
				}
			});
			// Only the activity messages entry gets the badge; it sits at the entry's top right
			// corner and starts hidden.
			if (tag == 33) {
				msgTipView = new TextView(context);
				msgTipView.setBackgroundColor(Color.RED);
				msgTipView.setTextColor(Color.WHITE);
				msgTipView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
				msgTipView.setPadding((int) (4 * density), 0, (int) (4 * density), 0);
				msgTipView.setVisibility(View.GONE);
				item.addView(msgTipView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
						Gravity.TOP | Gravity.RIGHT));
			}
			// Zero width with weight 1 splits the row's width evenly among the four entries.
			menuLayout.addView(item, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		}
		headView.addView(menuLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	public View getHeadView() {
		return headView;
	}

	/**
	 * The list loads no more pages by itself; the caller keeps it off.
	 */
	public void setAutoLoadMore(boolean autoLoadMore) {
	}

	public void setOnMenuListner(ActivityMenuListner menuListner) {
		this.menuListner = menuListner;
	}

	/**
	 * Shows the unread count on the activity messages entry.
	 */
	public void setMsgTip(String count) {
		// msgTipView exists here because MENU_TAGS contains 33, so the constructor always creates
		// it; the count text is shown exactly as given.
		msgTipView.setText(count);
		msgTipView.setVisibility(View.VISIBLE);
	}

	public void hideMsgTip() {
		msgTipView.setVisibility(View.GONE);
	}
}
