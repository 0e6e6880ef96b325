/*
 * Shows a full-screen, focusable popup with a search box, opens the soft keyboard shortly after
 * construction, and reports the trimmed keyword to a SearchPopupWindowListener when the search
 * view is tapped. Taps on the background are split into single and double clicks by a delayed
 * message: a single tap hides the keyboard and a double tap dismisses the popup. Callers create
 * the window, may set the listener, then show it themselves.
 */
package com.melvetro.huangqiu.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.PopupWindow;

import com.melvetro.huangqiu.dawm.R;

import java.util.Timer;
import java.util.TimerTask;

@SuppressWarnings("deprecation")
public class SearchPopupWindow extends PopupWindow{

	private View mBaseView = null;
	private View mSearchView = null;
	private ClearEditText mEditText = null;
	/**
	 * Runs the one delayed keyboard task, which cancels this timer once the keyboard has been
	 * requested.
	 */
	private Timer mKeyboardTimer = null;
	
	public SearchPopupWindow(Activity activity) {
		super(activity);
			
		mBaseView = View.inflate(activity, R.layout.search_popupwindow_layout, null);
		//点击空白处关闭键盘和窗口，单击事件是关闭键盘
		registerDoubleClickListener(mBaseView, new OnDoubleClickListener() {
			
			@Override
			public void OnDoubleClick(View v) {
				dismiss();
			}
			
			@Override
			public void OnSingleClick(View v) {
				hideSystemKeyBoard();
			}
		});
		
		mEditText = (ClearEditText)mBaseView.findViewById(R.id.popup_window_et_search);
		mEditText.setFocusable(true);
        
		mSearchView = mBaseView.findViewById(R.id.search);
        mSearchView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				hideSystemKeyBoard();
				
				//点击搜索时触发搜索事件，并传递搜索值显示搜索结果
				String keyword = mEditText.getText().toString().trim();
				// With no listener set, the tap still hides the keyboard and closes the popup; an
				// empty box gives an empty keyword.
				if(listener != null){
					listener.onSearchClicked(keyword);
				}
				
				dismiss();
			}
		});
        
		this.setContentView(mBaseView);   
		// Filling the whole screen lets taps on blank areas land on mBaseView, whose listener
		// tells single taps from double taps.
		this.setWidth(LayoutParams.FILL_PARENT);   
		this.setHeight(LayoutParams.FILL_PARENT);   
		// Focusable so the EditText inside can take focus and keyboard input.
		this.setFocusable(true);   
		this.setOutsideTouchable(true);
		
		//设置窗口键盘模式，主要是让popupwindow和输入法匹配同时显示
		//如果输入法占大半屏幕，这个popupwindow需要压低高度而不是凌空显示
		this.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		
		ColorDrawable dw = new ColorDrawable(0x00000000);   
		this.setBackgroundDrawable(dw);   
		
		//500毫秒后显示键盘
		mKeyboardTimer = new Timer();
		// The task runs once on the Timer's own background thread, not on the UI thread.
		mKeyboardTimer.schedule(new showKeyboardTask(), 500);
	}
	
	/**
	 * 强制隐藏输入法
	 */
	private void hideSystemKeyBoard(){  
		InputMethodManager imm = (InputMethodManager)mEditText.getContext().
        		getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);  
	}  
	
	/**
	 * 显示键盘计时器
	 *
	 */
	private class showKeyboardTask extends TimerTask {

		@Override
		public void run() {
			InputMethodManager inputManager = (InputMethodManager)mEditText.getContext().
					getSystemService(Context.INPUT_METHOD_SERVICE);
			inputManager.showSoftInput(mEditText, 0);
			// Cancelling after the single run ends the Timer's thread.
			mKeyboardTimer.cancel();
		}		
	}
	
	/**
	 * Stays null until setSearchListener is called.
	 */
	private SearchPopupWindowListener listener = null;
	
	/**
	 * 设置搜索监听器
	 * @param listener
	 */
	public void setSearchListener(SearchPopupWindowListener listener){
		this.listener = listener;
	}
	
	/**
	 * A first click starts a 350 ms wait on a new thread. A second click within that time resets
	 * the flag and fires OnDoubleClick, so the waiting thread's message delivers nothing. A null listener
	 * leaves v's click handling unchanged.
	 */
	public void registerDoubleClickListener(View v, final OnDoubleClickListener listener) {
		if(listener!=null){
			v.setOnClickListener(new OnClickListener() {
				
				private static final int DOUBLE_CLICK_TIME = 350;
				// True while no first click is pending; the first click sets it false, and a
				// second click or the delayed message sets it back.
				private boolean waitDouble = true;
				
				@SuppressLint("HandlerLeak")
				private Handler handler = new Handler(){
					public void handleMessage(android.os.Message msg) {
						if(!waitDouble){
							waitDouble = true;
							listener.OnSingleClick((View) msg.obj);
						}
					};
				};
				
				@Override
				public void onClick(final View v) {
					// Example: clicks at 0 ms and 200 ms give OnDoubleClick at 200 ms and nothing
					// at 350 ms; a lone click at 0 ms gives OnSingleClick at 350 ms.
					if (waitDouble) {
						waitDouble = false;
						new Thread(){
							public void run() {
								try {
									Thread.sleep(DOUBLE_CLICK_TIME);
								} catch (InterruptedException e) {
									// An interrupted sleep is only logged; the message is still
									// sent.
									e.printStackTrace();
								}
								// Only when no second click has reset the flag is the single click
								// delivered; the handler checks this on the UI thread.
								Message message = handler.obtainMessage();
								message.obj = v;
								handler.sendMessage(message);
							};
						}.start();
					} else {
						waitDouble = true;
						listener.OnDoubleClick(v);
					}
				}
			});
		}
	}
	
	public interface OnDoubleClickListener {
		public void OnSingleClick(View view);

		public void OnDoubleClick(View view);
	}
	
	public interface SearchPopupWindowListener{
		public void onSearchClicked(String keyword);
	}
}
