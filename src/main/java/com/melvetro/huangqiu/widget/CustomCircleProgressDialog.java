/*
 * Provides a centered loading dialog built through the static createDialog factory, which stores
 * the new instance in a static field. The focus callback starts the frame animation on that stored
 * instance's image background. setMessage updates the stored instance's text view and returns it
 * for chaining.
 */
package com.melvetro.huangqiu.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvetro.huangqiu.dawm.R;

public class CustomCircleProgressDialog extends Dialog {
	/**
	 * Shared by all instances and replaced on each createDialog call; setMessage dereferences it,
	 * so createDialog must run first.
	 */
	private static CustomCircleProgressDialog mCustomProgressDialog = null;

	public CustomCircleProgressDialog(Context context) {
		super(context);
	}

	public CustomCircleProgressDialog(Context context, int theme) {
		super(context, theme);
	}

	public static CustomCircleProgressDialog createDialog(Context context) {

		mCustomProgressDialog = new CustomCircleProgressDialog(context, R.style.CustomProgressDialog);
		mCustomProgressDialog.setContentView(R.layout.progressdialog_layout);
		mCustomProgressDialog.getWindow().getAttributes().gravity = Gravity.CENTER;
		return mCustomProgressDialog;
	}

	public void onWindowFocusChanged(boolean hasFocus) {

		if (mCustomProgressDialog == null) {
			return;
		}

		// The image's background must be an AnimationDrawable, otherwise the cast fails.
		ImageView imageView = (ImageView) mCustomProgressDialog.findViewById(R.id.loadingImageView);
		// 通过ImageView对象拿到背景显示的AnimationDrawable
		AnimationDrawable animationDrawable = (AnimationDrawable) imageView.getBackground();
		animationDrawable.start();
	}

	public CustomCircleProgressDialog setMessage(String strMessage) {
		TextView tvMsg = (TextView) mCustomProgressDialog.findViewById(R.id.id_tv_loadingmsg);

		if (tvMsg != null) {
			tvMsg.setText(strMessage);
		}
		return mCustomProgressDialog;
	}

}
