/*
 * A popup that hosts a VoicePlayBubble loaded with the given recording name and id 0. Its delete
 * icon dismisses the popup, stops playback and reports onCancelClicked.
 */
package com.melvetro.huangqiu.widget;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.melvetro.huangqiu.dawm.R;

/**
 * 语音播放的弹出窗口
 */
public class VoicePopupWindow extends PopupWindow {
	private View mBaseView;
	private ImageView mDeleteImage = null;
	
	private VoiceListener listener;
	private VoicePlayBubble mVoicePlayBubble = null;
	
	/**
	 * The name goes straight to setName, which prepares the file on a background thread.
	 */
	public VoicePopupWindow(Activity context, String name) {
		super(context);
		mBaseView = View.inflate(context, R.layout.voice_pop_layout, null);
		mDeleteImage = (ImageView)mBaseView.findViewById(R.id.delete);
		this.mDeleteImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				VoicePopupWindow.this.dismiss();
				if(mVoicePlayBubble != null)
					mVoicePlayBubble.stopPlay();
				if(listener != null){
					listener.onCancelClicked();
				}
			}
		});
		mVoicePlayBubble = (VoicePlayBubble)mBaseView.findViewById(R.id.voicePlayer);
		mVoicePlayBubble.setName(name,0);
		setContentView(mBaseView);
		setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// Without focus, the window underneath keeps key input. The transparent ColorDrawable(0)
		// lets the popup draw with no visible frame.
		setFocusable(false);
		setOutsideTouchable(false);
		setTouchable(true);
		setBackgroundDrawable(new ColorDrawable(0));
	}
	
	public void setOnVoiceListener(VoiceListener _listener){
		listener = _listener;
	}
	
	@Override
	public void setOnDismissListener(OnDismissListener onDismissListener) {
		if(mVoicePlayBubble != null)
			mVoicePlayBubble.stopPlay();
		super.setOnDismissListener(onDismissListener);
	}
	
	public interface VoiceListener{
		void onCancelClicked();
		void onClicked(boolean longClicked);
	}
	
}
