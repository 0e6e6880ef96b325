/*
 * Shows a dialog with a title, a message and one button. The text and the message alignment come
 * from the constructor arguments, or from built-in defaults when the shorter constructors are
 * used. onCreate puts the text into the layout and sets the message gravity. Tapping the button
 * calls the listener, if one is set, and then dismisses the dialog.
 */
package com.melvetro.huangqiu.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvetro.huangqiu.dawm.R;

/**
 * 一个按钮弹窗
 */
public class OneButtonDialog extends Dialog {

	/**
	 * These values are compared only in the switch in onCreate.
	 */
	public static final int MESSAGE_TEXT_ALIGN_LEFT = 110;
	public static final int MESSAGE_TEXT_ALIGN_RIGHT = 111;
	public static final int MESSAGE_TEXT_ALIGN_CENTER = 112;

	/* 标题 */
	private TextView mTitleTextView = null;
	/**
	 * The title and message defaults stay in place for the two constructors that take no text.
	 */
	private String mTitle = "温馨提示";
	/* 消息 */
	private TextView mMessageTextView = null;
	private String mMessage = "您的账号在别处登录，请注意账号安全";
	private int mMessageAlignType = MESSAGE_TEXT_ALIGN_LEFT;
	/**
	 * This field is null until onCreate has run.
	 */
	public RelativeLayout mButton;
	public ButtonClickListener mButtonClickListener = null;

	/**
	 * 构造方法
	 * 
	 * @param context
	 *            Context实例
	 */
	public OneButtonDialog(Context context) {
		super(context, R.style.dialog);
	}

	/**
	 * 构造方法
	 * 
	 * @param context
	 *            Context实例
	 * @param theme
	 *            主题
	 */
	public OneButtonDialog(Context context, int theme) {
		super(context, theme);
	}

	/**
	 * 构造方法
	 * 
	 * @param context
	 *            Context实例
	 * @param theme
	 *            主题
	 * @param title
	 *            标题
	 * @param message
	 *            消息
	 * @param messageAlignType
	 *            消息对齐方式
	 */
	public OneButtonDialog(Context context, int theme, String title,
			String message, int messageAlignType) {
		super(context, theme);
		mTitle = title;
		mMessage = message;
		mMessageAlignType = messageAlignType;
	}

	public OneButtonDialog(Context context, String title, String message,
			int messageAlignType) {
		this(context, R.style.dialog, title, message, messageAlignType);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_one_button_layout);

		// 初始化
		mTitleTextView = (TextView) findViewById(R.id.d_title);
		mTitleTextView.setText(mTitle);

		mMessageTextView = (TextView) findViewById(R.id.d_message);
		mMessageTextView.setText(mMessage);
		// Because default falls through into the LEFT case, any value that is not one of the three
		// constants gives left alignment. For example, 0 gives left alignment.
		switch (mMessageAlignType) {
		default:
		case MESSAGE_TEXT_ALIGN_LEFT:
			mMessageTextView.setGravity(Gravity.LEFT);
			break;
		case MESSAGE_TEXT_ALIGN_CENTER:
			mMessageTextView.setGravity(Gravity.CENTER);
			break;
		case MESSAGE_TEXT_ALIGN_RIGHT:
			mMessageTextView.setGravity(Gravity.RIGHT);
			break;
		}

		mButton = (RelativeLayout) findViewById(R.id.button);
		mButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Unlike MoreDialog, this dialog notifies the listener first and dismisses
				// afterwards.
				if (null != mButtonClickListener) {
					mButtonClickListener.onButtonClicked();
				}
				dismiss();
			}
		});
	}


	/**
	 * 设置按钮监听
	 * 
	 * @param listener
	 *            监听实例
	 */
	public void setOnButtonClickListener(ButtonClickListener listener) {
		this.mButtonClickListener = listener;
	}

	public interface ButtonClickListener {
		public void onButtonClicked();
	}
}
