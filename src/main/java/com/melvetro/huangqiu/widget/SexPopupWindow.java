/*
 * Shows a full-screen sex picker with man, woman and cancel rows, marking the current choice
 * passed to the constructor. Each row tap dismisses the popup and then, if a
 * SexPoppupWindowListener is set, reports the chosen value and whether it differs from the
 * starting one. Tapping the background only dismisses.
 */
package com.melvetro.huangqiu.widget;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AnimationUtils;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvetro.huangqiu.dawm.R;

@SuppressWarnings("deprecation")
public class SexPopupWindow extends PopupWindow {

	private Activity mActivity = null;
	private View mBaseView = null;
	private RelativeLayout mViewLayout = null;
	private TextView mManSelected = null;
	private TextView mWomanSelected = null;	
	private RelativeLayout mMan = null;
	private RelativeLayout mWoman = null;
	private RelativeLayout mCancel = null;
	
	/**
	 * 0 means man, and any other value is treated as woman; it is set once in the constructor and
	 * not updated by clicks.
	 */
	private int mSexTag = 0;
	
	public SexPopupWindow(Activity activity, int sex) {
		super(activity);
		
		mActivity = activity;
		mSexTag = sex;
		
		mBaseView = View.inflate(activity, R.layout.sex_pop_layout, null);
		mBaseView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		
		mViewLayout = (RelativeLayout)mBaseView.findViewById(R.id.layout);
		// The inner layout plays the grow_from_bottom animation, separate from the window's
		// PopupAnimation style.
		mViewLayout.setAnimation(AnimationUtils.loadAnimation(mActivity, R.anim.grow_from_bottom));
		
		mManSelected = (TextView)mBaseView.findViewById(R.id.man_selected);
		mWomanSelected = (TextView)mBaseView.findViewById(R.id.woman_selected);
		
		if(mSexTag == 0){
			//主体对象为男性
			mManSelected.setVisibility(View.VISIBLE);
			mWomanSelected.setVisibility(View.GONE);
		}else{
			//主体对象为女性
			mManSelected.setVisibility(View.GONE);
			mWomanSelected.setVisibility(View.VISIBLE);
		}
		
		mMan = (RelativeLayout)mBaseView.findViewById(R.id.layout_man);
		mMan.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Dismissal happens before the callback, so the listener runs with the popup
				// already closing.
				if(isShowing()){
					dismiss();
				}
				
				if(listener != null){
					boolean hasChanged = false;
					int sex = 0;
					// Example: opened with sex 1, a man tap gives onManClicked(true, 0); opened
					// with 0 it gives (false, 0).
					if(mSexTag != 0){
						//主体对象不是男性
						hasChanged = true;					
					}
					
					listener.onManClicked(hasChanged, sex);
				}
			}
		});
		
		mWoman = (RelativeLayout)mBaseView.findViewById(R.id.layout_woman);
		mWoman.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(isShowing()){
					dismiss();
				}
				
				if(listener != null){
					boolean hasChanged = false;
					int sex = 1;
					// Example: opened with 0, a woman tap gives OnWumanClicked(true, 1); opened
					// with 1 or any other nonzero value it gives (false, 1).
					if(mSexTag == 0){
						//主体对象是男性
						hasChanged = true;					
					}
					
					listener.OnWumanClicked(hasChanged, sex);
				}
			}
		});
		
		mCancel = (RelativeLayout)mBaseView.findViewById(R.id.layout_cancel);
		mCancel.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(isShowing()){
					dismiss();
				}
				
				if(listener != null){
					// Cancel reports no value, only that the popup was closed this way.
					listener.OnCancelClicked();
				}
			}
		});
		
		
		this.setContentView(mBaseView);   
		this.setWidth(LayoutParams.FILL_PARENT);   
		this.setHeight(LayoutParams.FILL_PARENT);   
		this.setAnimationStyle(R.style.PopupAnimation);
		this.setFocusable(true);   
		this.setOutsideTouchable(true);
		
		ColorDrawable dw = new ColorDrawable(0x00000000);   
		this.setBackgroundDrawable(dw);
	}
	
	/**
	 * Null until setOnPoppupWindowListener is called; until then the rows only dismiss the popup.
	 */
	private SexPoppupWindowListener listener = null;
	
	/**
	 * 设置性别选择监听器
	 * @param listener
	 */
	public void setOnPoppupWindowListener(SexPoppupWindowListener listener){
		this.listener = listener;
	}

	public interface SexPoppupWindowListener{
		public void onManClicked(boolean hasChanged, int sex);
		public void OnWumanClicked(boolean hasChanged, int sex);
		public void OnCancelClicked();
	}
}
