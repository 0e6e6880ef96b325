/*
 * Builds the popup menu for an organization's details, with items for follow, unfollow, join and
 * feedback. The constructor wires every item, chooses between the follow and unfollow items from
 * isAttention, and sizes the window from the screen width. A tap that ClickUtil.isFastClick does
 * not reject passes the tapped view's id to the listener and then dismisses the popup. A tap it
 * rejects does nothing at all.
 */
package com.melvetro.huangqiu.widget;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.melvetro.huangqiu.dawm.R;
import com.melvetro.huangqiu.dawm.util.ClickUtil;

/**
 * 组织详情右上角弹出菜单
 */
public class OrganizationMenuPopupWindow extends PopupWindow{
		
	private View mBaseView = null;
	private RelativeLayout mAttention = null;
	private RelativeLayout mCancelAttention = null;
	private RelativeLayout mJoin = null;
	private RelativeLayout mFeedback = null;
	
	private MenuListener listener = null;
	
	/**
	 * When isAttention is true, only the unfollow item is shown. Otherwise only the follow item is
	 * shown.
	 */
	public OrganizationMenuPopupWindow(Activity context, boolean isAttention) {
		super(context);
		mBaseView = View.inflate(context,R.layout.organization_menu_popup_layout, null);
		mAttention = (RelativeLayout) mBaseView.findViewById(R.id.attention);
		mAttention.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A tap for which isFastClick returns true is dropped completely: there is no
				// callback and no dismiss.
				if (!ClickUtil.isFastClick()) {
					if (null != listener) {
						// The id passed on is the layout resource id of the tapped item, such as
						// R.id.join, so a listener tells the items apart by comparing against
						// those ids.
						listener.onItemClicked(v.getId());
					}
					OrganizationMenuPopupWindow.this.dismiss();
				}
			}
		});
		mCancelAttention = (RelativeLayout) mBaseView.findViewById(R.id.cancelAttention);
		mCancelAttention.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!ClickUtil.isFastClick()) {
					if (null != listener) {
						listener.onItemClicked(v.getId());
					}
					OrganizationMenuPopupWindow.this.dismiss();
				}
			}
		});
		mJoin = (RelativeLayout) mBaseView.findViewById(R.id.join);
		mJoin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!ClickUtil.isFastClick()) {
					if (null != listener) {
						listener.onItemClicked(v.getId());
					}
					OrganizationMenuPopupWindow.this.dismiss();
				}
			}
		});
		mFeedback = (RelativeLayout) mBaseView.findViewById(R.id.feedback);
		mFeedback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!ClickUtil.isFastClick()) {
					if (null != listener) {
						listener.onItemClicked(v.getId());
					}
					OrganizationMenuPopupWindow.this.dismiss();
				}
			}
		});
		
		// 设置关注取消关注状态
		if (isAttention) {
			mAttention.setVisibility(View.GONE);
			mCancelAttention.setVisibility(View.VISIBLE);
		} else {
			mAttention.setVisibility(View.VISIBLE);
			mCancelAttention.setVisibility(View.GONE);
		}
		
		// The popup width uses integer arithmetic. For example, a screen 1080 px wide gives
		// 1080*2/5 + 30 = 462 px.
		int width = context.getWindowManager().getDefaultDisplay().getWidth();

		// 设置弹出窗体的View
		this.setContentView(mBaseView);
		// 设置弹出窗体的宽
		this.setWidth(width*2/5 + 30);
		// 设置弹出窗体的高
		this.setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
		// 设置弹出窗体动画效果
		this.setAnimationStyle(R.style.OrganizationMenuStyle);
		// 设置可以获取焦点
		this.setFocusable(true);
		// 设置可以点击外面PopupWindow消失
		this.setOutsideTouchable(true);
		// 设置弹出窗体的背景
		this.setBackgroundDrawable(new ColorDrawable(0x00000000));
	}


	/**
	 * 设置监听
	 * @param listener 监听实例
	 */
	public void setOnMenuListener(MenuListener listener) {
		this.listener = listener;
	}
	
	/**
	 * id is one of R.id.attention, R.id.cancelAttention, R.id.join or R.id.feedback.
	 */
	public interface MenuListener {
		public void onItemClicked(int id);
	}
}
