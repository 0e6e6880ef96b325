/*
 * A full-screen popup offering two choices, each of which closes the popup and then notifies an
 * optional listener; tapping the surrounding layout just closes it. All views and click handlers
 * are wired in the constructor. The listener is stored separately and read only when a choice is
 * clicked, so it can be set at any time before then.
 */
package com.melvetro.huangqiu.widget;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.melvetro.huangqiu.dawm.R;

/**  
 * ClassName: 语音助手弹窗  <br/>  
 * <br/>
 */
public class VoiceHelpPopupWindow extends PopupWindow {

	private View mBaseView;

	private RelativeLayout mVoiceHelp = null;
	private RelativeLayout mNearBy = null;

	private RelativeLayout mOutsideLayout = null;

	public VoiceHelpPopupWindow(Activity mContext) {
		super(mContext);

		mBaseView = View.inflate(mContext, R.layout.voice_help_pop_layout, null);

		mVoiceHelp = (RelativeLayout) mBaseView.findViewById(R.id.voiceHelp);
		mVoiceHelp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Dismiss comes first, so the popup is already closing when the listener runs.
				dismiss();
				if (listener != null)
					listener.onVoiceHelpClicked();
			}
		});

		mNearBy = (RelativeLayout) mBaseView.findViewById(R.id.nearby);
		mNearBy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				if (listener != null)
					listener.onNearByClicked();
			}
		});

		// The area of the full-screen layout around the choices; a click there only dismisses.
		mOutsideLayout = (RelativeLayout) mBaseView.findViewById(R.id.outsideLayout);
		mOutsideLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		this.setContentView(mBaseView);
		// Filling the screen lets the outside layout catch taps around the choices, and focusable
		// lets the popup take key input.
		this.setWidth(ViewGroup.LayoutParams.FILL_PARENT);
		this.setHeight(ViewGroup.LayoutParams.FILL_PARENT);
		this.setFocusable(true);
		this.setOutsideTouchable(true);
		// Fully transparent, so only the inflated layout is visible.
		this.setBackgroundDrawable(new ColorDrawable(0x00000000));

	}

	private ChatPoppupWindowListener listener = null;

	public void setOnPoppupWindowListener(ChatPoppupWindowListener listener) {
		this.listener = listener;
	}

	public interface ChatPoppupWindowListener {
		void onVoiceHelpClicked();

		void onNearByClicked();
	}

}
