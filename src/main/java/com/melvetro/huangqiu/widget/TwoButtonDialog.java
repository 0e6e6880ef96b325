/*
 * A confirmation dialog with a title, a message and two buttons, each of which runs its optional
 * listener and then dismisses the dialog. The constructors only store the texts and the alignment.
 * onCreate inflates the layout and applies them, so the views and the public button fields exist
 * only after the dialog has been created.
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

public class TwoButtonDialog extends Dialog {
	/**
	 * Defaults used by the constructors that take no texts.
	 */
	private String mTitle = "退出";
	private String mMessage = "确定要退出吗？";
	/**
	 * One of the three alignment constants; any other value is shown centered.
	 */
	private int mMessageAlignType = MESSAGE_TEXT_ALIGN_CENTER; // 正文对齐方式，默认居中

	private TextView mTitleTextView;
	private TextView mMessageTextView;

	private OnLeftClickListener mLeftButtonListener;
	private OnRightClickListener mRightButtonListener;

	/**
	 * Distinct codes that are compared only in the switch in onCreate.
	 */
	public static final int MESSAGE_TEXT_ALIGN_LEFT = 110;
	public static final int MESSAGE_TEXT_ALIGN_RIGHT = 111;
	public static final int MESSAGE_TEXT_ALIGN_CENTER = 112;
	
	public TwoButtonDialog(Context context) {
		super(context);
	}

	public TwoButtonDialog(Context context, int theme) {
		super(context, theme);
	}

	public TwoButtonDialog(Context context, int theme, String title,
			String message, int messageAlignType) {
		super(context, theme);
		this.mTitle = title;
		this.mMessage = message;
		this.mMessageAlignType = messageAlignType;
	}
	
	/**
	 * Button labels, replaced only by the seven-argument constructor.
	 */
	private String mLeftText = "取消";
	private String mRightText = "确定";
	
	public TwoButtonDialog(Context context, int theme, String title,
			String message, int messageAlignType, String leftText, String rightText) {
		super(context, theme);
		this.mTitle = title;
		this.mMessage = message;
		this.mMessageAlignType = messageAlignType;
		this.mLeftText = leftText;
		this.mRightText = rightText;
	}

	private TextView mLeftTextView;
	private TextView mRightTextView;

	/**
	 * Public but assigned in onCreate, so null until the dialog has been created.
	 */
	public RelativeLayout mLeftButton;
	public RelativeLayout mRightButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.dialog_two_button_layout);

		mLeftTextView = (TextView) findViewById(R.id.leftTextView);
		mLeftTextView.setText(mLeftText);
		mRightTextView = (TextView) findViewById(R.id.rightTextView);
		mRightTextView.setText(mRightText);

		mLeftButton = (RelativeLayout) findViewById(R.id.leftButton);
		mLeftButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The listener runs before dismiss; with no listener, the button only closes the
				// dialog.
				if (mLeftButtonListener != null)
					mLeftButtonListener.onLeftClicked();
				dismiss();
			}
		});
		mRightButton = (RelativeLayout) findViewById(R.id.rightButton);
		mRightButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mRightButtonListener != null)
					mRightButtonListener.onRightClicked();
				dismiss();
			}
		});

		mTitleTextView = (TextView) findViewById(R.id.d_title);
		mTitleTextView.setText(mTitle);

		mMessageTextView = (TextView) findViewById(R.id.d_message);
		mMessageTextView.setText(mMessage);
		// LEFT and RIGHT map to the matching gravity, and every other value, including the
		// default, to CENTER.
		switch (mMessageAlignType) {
		case MESSAGE_TEXT_ALIGN_LEFT:
			mMessageTextView.setGravity(Gravity.LEFT);
			break;
		case MESSAGE_TEXT_ALIGN_RIGHT:
			mMessageTextView.setGravity(Gravity.RIGHT);
			break;
		default:
			mMessageTextView.setGravity(Gravity.CENTER);
			break;
		}

	}

	public interface OnLeftClickListener {
		void onLeftClicked();
	}
	
	public interface OnRightClickListener {
		void onRightClicked();
	}
	
	/**
	 * Can be set before or after showing, because the click handler reads the field at click time.
	 */
	public void setOnLeftButtonClickListener(OnLeftClickListener l) {
		this.mLeftButtonListener = l;
	}
	
	public void setOnRightButtonClickListener(OnRightClickListener l) {
		this.mRightButtonListener = l;
	}
}
